package com.pelvorio.goprt.data.model

/**
 * ERROR covers any fault not named by the other constants.
 */
enum class PrinterState {
    IDLE,           // 空闲可用
    PRINTING,       // 正在打印
    PAPER_OUT,      // 缺纸
    PAPER_JAM,      // 卡纸
    OFFLINE,        // 离线
    ERROR           // 其他错误
}

/*
 * Snapshot of a printer; the defaults describe an idle, online printer with no pages and no error.
 */
package com.pelvorio.goprt.data.model

data class PrinterStatus(
    val state: PrinterState = PrinterState.IDLE,
    val isOnline: Boolean = true,
    val totalPagesPrinted: Long = 0,
    val errorMessage: String? = null
)

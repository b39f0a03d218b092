/*
 * An order placed at the site, with its pickup code, print details, amount and link to a print
 * job.
 */
package com.pelvorio.goprt.data

/** 进站订单 */
data class SiteOrder(
    val id: String,
    val pickupCode: String,   // 取件码
    val printerName: String,
    val pages: Int,
    val copies: Int,
    val materialName: String,
    val serviceName: String,  // 服务档
    val amountYuan: Double,
    val createdAt: Long,
    val pickedUp: Boolean = false,   // 已核销
    val footerPrinted: Boolean = true, // 已打回执尾页
    val jobId: String = "",          // 对应打印任务记录 id
    val status: String = "",  // 打印状态
) {
    /**
     * Last four characters of the pickup code; a shorter code is returned whole.
     */
    val shortCode: String get() = pickupCode.takeLast(4)
}

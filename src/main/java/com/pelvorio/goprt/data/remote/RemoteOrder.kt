package com.pelvorio.goprt.data.remote

/**
 * 远端返回的打印订单。
 */
data class RemoteOrder(
    val id: String,
    val siteId: String,
    val siteName: String,
    val printerId: String,
    val printerName: String,
    val pages: Int,
    val copies: Int,
    val material: String,        // 物料显示名
    val service: String,         // 功能显示名
    val materialId: String,
    val serviceId: String,
    val amountCents: Int,
    val mode: String,
    val footer: Boolean,
    val pickupCode: String,      // 取件码
    val jobId: String = "",      // 打印作业号
    val status: String,
    val createdAt: Long,
    val updatedAt: Long
) {
    /** 取件码尾 4 位。 */
    val shortCode: String get() = pickupCode.takeLast(4)
}

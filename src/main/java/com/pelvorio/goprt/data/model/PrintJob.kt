package com.pelvorio.goprt.data.model

/** 一次打印任务 */
data class PrintJob(
    val id: String,
    val printerId: String,
    val printerName: String = "",
    val fileSize: Long,
    val pageCount: Int,
    val copies: Int = 1,
    val materialId: String = "a4",
    val materialName: String = "A4",
    val serviceId: String = "bw",
    val serviceName: String = "黑白打印",
    val isColor: Boolean = false,
    val isDuplex: Boolean = false,
    val securityType: JobSecurityType = JobSecurityType.NORMAL_IMMEDIATE,
    val status: JobStatus = JobStatus.PENDING_PAYMENT,
    val totalPriceYuan: Double = 0.20,
    val pickupCode: String = "",
    val footerEnabled: Boolean = true,
    val createdAtTimestamp: Long = System.currentTimeMillis(),
    // 关联网关任务
    val oneTimeToken: String = "",
    val gatewayJobId: String = "",
)

/*
 * Job record returned by the gateway; two status strings map to the mismatch and failure flags.
 */
package com.pelvorio.goprt.data.remote

/**
 * 网关返回的作业结构。
 */
data class GatewayJob(
    val id: String,
    val status: String,
    val pagesDeclared: Int,
    val pagesActual: Int,
    val priceCents: Int,         // 单位分
    val footerApplied: Boolean,
    val errorCode: String,
    val errorMessage: String,
) {
    /**
     * Any other status counts as neither a mismatch nor a failure.
     */
    val isMismatch: Boolean get() = status == "page_mismatch"
    val isFailed: Boolean get() = status == "failed"
}

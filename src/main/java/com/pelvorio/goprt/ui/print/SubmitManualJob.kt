/*
 * Uploads a picked file to the gateway in manual mode, then acts on the gateway's reply. The
 * upload carries the printer id, declared pages, copies, per-page price in cents, pickup code and
 * footer flag. A null reply or a failed job ends with a toast. A page mismatch is stored as a
 * ConversionPrompt for the user to decide. Otherwise the job passes straight to submitLocal with
 * the billed page count.
 */
package com.pelvorio.goprt.ui.print

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelvorio.goprt.data.model.JobSecurityType
import com.pelvorio.goprt.data.model.PrintJob
import com.pelvorio.goprt.data.model.Printer
import com.pelvorio.goprt.data.remote.GatewayApi
import com.pelvorio.goprt.util.PickedFile

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope

suspend fun submitManually(
    printer: Printer,
    context: Context,
    uri: Uri,
    file: PickedFile,
    pages: Int,
    materialId: MutableState<String>,
    serviceId: MutableState<String>,
    copies: MutableIntState,
    pendingPickupCode: MutableState<String>,
    footerOn: MutableState<Boolean>,
    uploading: MutableState<Boolean>,
    conversionPrompt: MutableState<ConversionPrompt?>,
    onSubmitted: (PrintJob) -> Unit,
    scope: CoroutineScope,
    pickedFile: MutableState<PickedFile?>,
    securityType: MutableState<JobSecurityType>,
) {
    // A price missing for this material and service is charged as 0.0 per page.
    val pricePerPage = printer.priceOf(materialId.value, serviceId.value) ?: 0.0
    // The price is sent in whole cents, so 0.35 becomes 35 via roundToInt. The footer is "1" only
    // when the user's toggle and the printer's setting are both on.
    val hold = GatewayApi.submit(
        context,
        uri,
        file.name,
        mapOf(
            "printer_id" to printer.id,
            "printer_host" to "",
            "printer_port" to "9100",
            "pages_declared" to pages.toString(),
            "copies" to copies.intValue.toString(),
            "price_per_page_cents" to
                (pricePerPage * 100.0).roundToInt().toString(),
            "pickup_code" to pendingPickupCode.value,
            "footer" to
                if (footerOn.value && printer.footerEnabled) "1" else "0",
            "mode" to
                "manual",
        ),
    )
    // This is cleared before any branch, so every outcome, failures included, ends the uploading
    // state.
    uploading.value = false
    if (hold == null) {
        Toast.makeText(context, "打印网关没连上，请确认门店网关在线", Toast.LENGTH_LONG).show()
        return
    }
    if (hold.isFailed) {
        Toast.makeText(
            context,
            hold.errorMessage.ifBlank { "文件处理失败，建议导出 PDF 再打印" },
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // 实际页数与声明不一致时交给用户确认
    if (hold.isMismatch) {
        // Keeps the gateway job id so a later confirm or cancel acts on this same held job.
        conversionPrompt.value = ConversionPrompt(
            declaredPages = hold.pagesDeclared,
            actualPages = hold.pagesActual,
            jobId = hold.id,
        )
        return
    }

    // 计费页数：服务器解析的实际页数优先；为 0 时回落到声明页数
    val billingPages = if (hold.pagesActual > 0) hold.pagesActual else pages
    submitLocal(
        printer = printer,
        onSubmitted = onSubmitted,
        scope = scope,
        pickedFile = pickedFile,
        copies = copies,
        materialId = materialId,
        serviceId = serviceId,
        securityType = securityType,
        footerOn = footerOn,
        gatewayJobId = hold.id,
        pagesActual = billingPages,
        pickupCode = pendingPickupCode.value,
    )
}

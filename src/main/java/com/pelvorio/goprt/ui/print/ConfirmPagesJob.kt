/*
 * Handles a user accepting a page-count prompt. The gateway is told to confirm the actual pages
 * for the held job. The job then goes through the same local submission as a matching upload,
 * using the gateway job id, the actual page count and the current pickup code.
 */
package com.pelvorio.goprt.ui.print

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelvorio.goprt.data.model.JobSecurityType
import com.pelvorio.goprt.data.model.PrintJob
import com.pelvorio.goprt.data.model.Printer
import com.pelvorio.goprt.data.remote.GatewayApi
import com.pelvorio.goprt.util.PickedFile

import kotlinx.coroutines.CoroutineScope

suspend fun confirmPagesAndSubmit(
    prompt: ConversionPrompt,
    pendingPickupCode: MutableState<String>,
    printer: Printer,
    onSubmitted: (PrintJob) -> Unit,
    scope: CoroutineScope,
    pickedFile: MutableState<PickedFile?>,
    copies: MutableIntState,
    materialId: MutableState<String>,
    serviceId: MutableState<String>,
    securityType: MutableState<JobSecurityType>,
    footerOn: MutableState<Boolean>,
) {
    // This call is awaited first, so submitLocal starts only after it returns. If it throws, no
    // local submission happens.
    GatewayApi.confirmPages(prompt.jobId, prompt.actualPages)
    // The pickup code is read from state at this moment, not when the prompt was created.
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
        gatewayJobId = prompt.jobId,
        pagesActual = prompt.actualPages,
        pickupCode = pendingPickupCode.value,
    )
}

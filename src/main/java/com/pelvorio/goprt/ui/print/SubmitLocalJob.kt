package com.pelvorio.goprt.ui.print

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelvorio.goprt.data.LocalPrintStore
import com.pelvorio.goprt.data.model.JobSecurityType
import com.pelvorio.goprt.data.model.PrintJob
import com.pelvorio.goprt.data.model.Printer
import com.pelvorio.goprt.util.PickedFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Files the order in [LocalPrintStore] (which pushes it to the server), billed at [pagesActual],
 * then clears the picked file and hands the job to [onSubmitted] on [scope].
 */
fun submitLocal(
    printer: Printer,
    onSubmitted: (PrintJob) -> Unit,
    scope: CoroutineScope,
    pickedFile: MutableState<PickedFile?>,
    copies: MutableIntState,
    materialId: MutableState<String>,
    serviceId: MutableState<String>,
    securityType: MutableState<JobSecurityType>,
    footerOn: MutableState<Boolean>,
    gatewayJobId: String,
    pagesActual: Int,
    pickupCode: String,
) {
    val job = LocalPrintStore.submitJob(
        printer = printer,
        fileSize = pickedFile.value?.sizeBytes ?: 0L,
        pageCount = pagesActual,
        copies = copies.intValue,
        materialId = materialId.value,
        serviceId = serviceId.value,
        securityType = securityType.value,
        footerEnabled = footerOn.value && printer.footerEnabled,
        gatewayJobId = gatewayJobId,
        pickupCode = pickupCode,
    )
    scope.launch {
        pickedFile.value = null
        onSubmitted(job)
    }
}

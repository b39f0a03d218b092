package com.pelvorio.goprt.ui.shop

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.FileOutputStream

import androidx.compose.runtime.MutableState

import com.pelvorio.goprt.data.remote.IppPrinter
import com.pelvorio.goprt.data.remote.LpdPrinter
import com.pelvorio.goprt.data.remote.PrinterDirect

/**
 * Sends [bytes] to the printer at [ip] by its transport: "lpd" to the LPD queue, "ipp" as an IPP
 * Print-Job to [ippPath] (escp_r goes as raw octets, anything else as PDF), otherwise raw to 9100.
 */
internal suspend fun deliver(
    transport: MutableState<String>,
    protocol: MutableState<String>,
    ip: MutableState<String>,
    ippPath: MutableState<String>,
    queueName: MutableState<String>,
    bytes: ByteArray,
): PrinterDirect.Result = when (transport.value) {
    "lpd" -> LpdPrinter.print(ip.value, bytes, queueName.value).let { PrinterDirect.Result(it.ok, it.reason) }
    "ipp" -> IppPrinter.print(
        ip.value, ippPath.value, bytes,
        if (protocol.value == "escp_r") "application/octet-stream" else "application/pdf",
    )
    else -> PrinterDirect.send(ip.value, PrinterDirect.portOf(transport.value), bytes)
}

/** Hands the PDF [bytes] to the Android print service as one print job named [jobName]. */
internal fun deliverViaSystem(context: Context, transportBusy: MutableState<String>, bytes: ByteArray, jobName: String) {
    transportBusy.value = ""
    val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    manager.print(jobName, object : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback, extras: Bundle?,
        ) {
            callback.onLayoutFinished(
                PrintDocumentInfo.Builder("$jobName.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true,
            )
        }

        override fun onWrite(
            pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback,
        ) {
            FileOutputStream(destination.fileDescriptor).use { it.write(bytes) }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }, null)
}

package com.pelvorio.goprt.ui.shop

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.pelvorio.goprt.data.ShopPrinter
import com.pelvorio.goprt.data.remote.EpsonHandoff
import com.pelvorio.goprt.data.remote.GatewayApi

/**
 * Local end-to-end test: upload the picked file to the gateway as a test job,
 * pull it back, and deliver it via the system print service, the iPrint app,
 * or the configured printer transport.
 */
internal suspend fun runLocalTest(
    context: Context,
    uri: Uri,
    printer: ShopPrinter,
    transport: MutableState<String>,
    protocol: MutableState<String>,
    transportBusy: MutableState<String>,
    ip: MutableState<String>,
    ippPath: MutableState<String>,
    queueName: MutableState<String>,
) {
    // The system and iPrint transports always get pdf. ipp passes only escp_r through and falls
    // back to pdf for any other protocol.
    val driver = when {
        transport.value == "system" || transport.value == "iprint" -> "pdf"
        transport.value == "ipp" -> if (protocol.value == "escp_r") "escp_r" else "pdf"
        else -> protocol.value // other transports use the selected protocol as driver
    }
    // The job is a one-page, one-copy test at zero price. Its pull delivery matches the download
    // step that follows.
    val job = GatewayApi.submit(
        context, uri, "local-test",
        mapOf(
            "printer_id" to printer.id,
            "pages_declared" to "1",
            "copies" to "1",
            "price_per_page_cents" to "0",
            "pickup_code" to "TEST",
            "footer" to "0",
            "mode" to "manual",
            "delivery" to "pull",
            "driver" to driver,
        ),
    ) ?: run {
        // The busy marker is cleared before each early return so the UI does not stay busy.
        transportBusy.value = ""
        Toast.makeText(context, "上传失败，检查网关", Toast.LENGTH_LONG).show()
        return
    }

    val file = GatewayApi.download(job.id)
    val bytes = file.bytes ?: run {
        transportBusy.value = ""
        Toast.makeText(context, file.error, Toast.LENGTH_LONG).show()
        return
    }

    // System: hand the file to the platform print service.
    if (transport.value == "system") {
        GatewayApi.markPrinted(job.id, bytes.size)
        deliverViaSystem(context, transportBusy, bytes, "GoPrt 文件")
        return
    }

    // iPrint: hand the file to the Epson app via EpsonHandoff.
    if (transport.value == "iprint") {
        GatewayApi.markPrinted(job.id, bytes.size) // delivered to the printing app
        transportBusy.value = ""
        EpsonHandoff.share(context, "goprt-${bytes.size}", bytes)
        Toast.makeText(context, "已交给打印应用，请在那里点打印", Toast.LENGTH_LONG).show()
        return
    }

    val result = deliver(transport, protocol, ip, ippPath, queueName, bytes)
    // The job is marked printed whether or not delivery reported ok.
    GatewayApi.markPrinted(job.id, bytes.size)
    transportBusy.value = ""
    // The size uses integer division, so 1500 bytes shows as 1 KB and anything under 1024 shows as
    // 0 KB.
    Toast.makeText(
        context,
        if (result.ok) "文件已发送（${bytes.size / 1024} KB）" else result.reason,
        Toast.LENGTH_LONG,
    ).show()
}

package com.pelvorio.goprt.ui.shop

import androidx.compose.runtime.MutableState

import com.pelvorio.goprt.data.ShopPrinter
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.remote.PrinterDirect
import com.pelvorio.goprt.printer.snmp.SnmpMonitor

/**
 * Run a printer connectivity test. Probe the target, read the printer status
 * over SNMP for socket transport, record pass/fail, and mark the printer tested.
 */
internal suspend fun runPrinterTest(
    address: String,
    printer: ShopPrinter,
    testing: MutableState<Boolean>,
    testResult: MutableState<String?>,
    transport: MutableState<String>,
    testPassed: MutableState<Boolean>,
) {
    testing.value = true
    testResult.value = null
    val port = PrinterDirect.portOf(transport.value)
    val reachable = PrinterDirect.probe(address, port)
    val status = if (transport.value == "socket") {
        // SNMP status is read only for socket transport, on the standard SNMP port. Any failure
        // becomes null, so the test falls back to reporting reachability alone.
        runCatching { SnmpMonitor(address, 161).queryPrinterStatus() }.getOrNull()
    } else {
        null
    }
    // Pass or fail depends only on the probe. SNMP status adds the page count but never changes
    // the verdict.
    testPassed.value = reachable
    testResult.value = when {
        reachable && status != null -> "连接正常 · 已打印 ${status.totalPagesPrinted} 页"
        reachable -> "连接正常（$address:$port）"
        else -> "连接失败：$address:$port 不可达"
    }
    ShopStore.setTested(printer.id, reachable)
    testing.value = false
}

/*
 * Edits one printer, found by id in ShopStore's state: its opening hours, footer and sharing
 * switches, and connection settings. The connection settings are held in remembered states until
 * the save button stores them. Connection tests, test prints of a picked file and server-generated
 * test pages all use these unsaved values, so a setting can be tried before it is stored.
 * transportBusy is the shared guard for the two printing tests: it is non-empty while one runs,
 * which disables both buttons. minuteOf turns the hour fields into minutes of the day for
 * ShopStore.
 */
package com.pelvorio.goprt.ui.shop

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelvorio.goprt.ui.components.PageScaffold
import com.pelvorio.goprt.data.AppPrefs
import com.pelvorio.goprt.data.ShopStatus
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.model.minuteText
import com.pelvorio.goprt.data.remote.EpsonHandoff
import com.pelvorio.goprt.data.remote.GatewayApi
import kotlinx.coroutines.launch

/**
 * Pairs of stored transport id and chip label. deliver treats lpd and ipp specially and sends any
 * other id through PrinterDirect on the port derived from it; the test-page branch below handles
 * system and iprint before deliver is reached.
 */
private val TRANSPORTS = listOf("socket" to "9100 直连", "lpd" to "LPD", "ipp" to "IPP", "system" to "系统打印", "iprint" to "iPrint")
/**
 * Driver ids offered as chips. escp_r is the only one that changes the IPP content type and the
 * test-page format for IPP.
 */
private val DRIVERS = listOf("pcl", "ps", "pdf", "escp_r")

/** 打印机页：营业时间、附言、共享、连接方式与驱动，连接测试、测试打印与测试页，删除。 */
@Composable
fun PrinterDetailScreen(printerId: String, onBack: () -> Unit, onPrices: () -> Unit) {
    val shopState = ShopStore.state.collectAsState()
    // When no printer has this id, the screen calls onBack and composes nothing.
    val printer = shopState.value.printers.firstOrNull { it.id == printerId } ?: run { onBack(); return }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These editable copies are seeded once from the printer and are not re-read when the stored
    // printer changes, so unsaved edits persist across recompositions.
    val transport = remember { mutableStateOf(printer.transport) }
    val protocol = remember { mutableStateOf(printer.driver) }
    val ip = remember { mutableStateOf(printer.ip) }
    val ippPath = remember { mutableStateOf(printer.ippPath) }
    val queueName = remember { mutableStateOf(printer.queue) }
    // Empty means idle; "test" or "testpage" marks a print test in progress. deliverViaSystem and
    // the test-page branches below reset it to empty.
    val transportBusy = remember { mutableStateOf("") }
    val testing = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<String?>(null) }
    // Seeded from the stored tested flag; it decides whether testResult is drawn in the secondary
    // or the error colour.
    val testPassed = remember { mutableStateOf(printer.tested) }
    // The hour fields show stored minutes as text via minuteText, or stay empty when no hours are
    // set.
    var openFrom by remember { mutableStateOf(printer.openFrom?.let(::minuteText).orEmpty()) }
    var openTo by remember { mutableStateOf(printer.openTo?.let(::minuteText).orEmpty()) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Marked busy before the coroutine starts, so both test buttons disable at once.
            transportBusy.value = "test"
            scope.launch { runLocalTest(context, uri, printer, transport, protocol, transportBusy, ip, ippPath, queueName) }
        }
    }
    // Long toast used for every message on this screen.
    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

    PageScaffold(title = printer.name, onBack = onBack) {
        item {
            Text("${printer.ip} · 营业 ${printer.openHoursText()}" + if (printer.tested) " · 已测试" else "")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(openFrom, { openFrom = it }, Modifier.weight(1f), label = { Text("开门 HH:MM") }, singleLine = true)
                OutlinedTextField(openTo, { openTo = it }, Modifier.weight(1f), label = { Text("打烊 HH:MM") }, singleLine = true)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both fields must parse as times; otherwise nothing is saved and a format hint is
                // shown.
                OutlinedButton(onClick = {
                    val from = minuteOf(openFrom)
                    val to = minuteOf(openTo)
                    if (from == null || to == null) toast("时间格式为 HH:MM") else ShopStore.setOpenHours(printer.id, from, to)
                }) { Text("保存营业时间") }
                // Clearing the hours stores null for both ends and empties the fields.
                TextButton(onClick = { ShopStore.setOpenHours(printer.id, null, null); openFrom = ""; openTo = "" }) { Text("全天接单") }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("打印回执尾页", Modifier.weight(1f))
                Switch(printer.footerEnabled, { ShopStore.setFooterEnabled(printer.id, it) })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("共享给附近用户", Modifier.weight(1f))
                Switch(printer.sharing, { ShopStore.setSharing(printer.id, it) })
            }
        }
        item {
            Text("连接方式", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TRANSPORTS.forEach { (id, name) -> FilterChip(transport.value == id, { transport.value = id }, { Text(name) }) }
            }
            Text("驱动", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                DRIVERS.forEach { d -> FilterChip(protocol.value == d, { protocol.value = d }, { Text(d) }) }
            }
            OutlinedTextField(ip.value, { ip.value = it }, Modifier.fillMaxWidth(), label = { Text("IP") }, singleLine = true)
            if (transport.value == "lpd") OutlinedTextField(queueName.value, { queueName.value = it }, Modifier.fillMaxWidth(), label = { Text("LPD 队列") }, singleLine = true)
            if (transport.value == "ipp") OutlinedTextField(ippPath.value, { ippPath.value = it }, Modifier.fillMaxWidth(), label = { Text("IPP 路径") }, singleLine = true)
            // Only this button persists the connection fields. It trims ip, queue and IPP path,
            // and also writes host and driver to AppPrefs.
            Button(onClick = {
                ShopStore.updatePrinter(printer.copy(ip = ip.value.trim(), transport = transport.value, driver = protocol.value,
                    queue = queueName.value.trim(), ippPath = ippPath.value.trim()))
                AppPrefs.setPrinterHost(ip.value.trim())
                AppPrefs.setPrinterDriver(protocol.value)
                toast("打印设置已保存")
            }) { Text("保存打印设置") }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(enabled = !testing.value, onClick = {
                    scope.launch { runPrinterTest(ip.value.trim(), printer, testing, testResult, transport, testPassed) }
                }) { Text(if (testing.value) "测试中…" else "测试连接") }
                OutlinedButton(enabled = transportBusy.value.isEmpty(), onClick = { filePicker.launch("*/*") }) { Text("测试打印") }
                OutlinedButton(enabled = transportBusy.value.isEmpty(), onClick = {
                    transportBusy.value = "testpage"
                    scope.launch {
                        // Picks the format to request from the server. System print and iPrint
                        // always take pdf; IPP takes escp_r only when that driver is selected and
                        // pdf otherwise, matching deliver's IPP content type; other transports use
                        // the chosen driver. For example, ipp with pcl selected requests pdf.
                        val driver = when (transport.value) {
                            "system", "iprint" -> "pdf"
                            "ipp" -> if (protocol.value == "escp_r") "escp_r" else "pdf"
                            else -> protocol.value
                        }
                        val page = GatewayApi.testPage(driver, printer.name)
                        val bytes = page.bytes
                        when {
                            // A null body means the server call produced no page; busy is cleared
                            // and page.error is shown.
                            bytes == null -> { transportBusy.value = ""; toast(page.error) }
                            // deliverViaSystem clears transportBusy itself before opening the
                            // system print dialog.
                            transport.value == "system" -> deliverViaSystem(context, transportBusy, bytes, "GoPrt 测试页")
                            transport.value == "iprint" -> { transportBusy.value = ""; EpsonHandoff.share(context, "goprt-testpage", bytes) }
                            else -> {
                                // Sends using the current, possibly unsaved, transport and address
                                // fields.
                                val r = deliver(transport, protocol, ip, ippPath, queueName, bytes)
                                transportBusy.value = ""
                                toast(if (r.ok) "测试页已发送" else r.reason)
                            }
                        }
                    }
                }) { Text("打印测试页") }
            }
            testResult.value?.let { Text(it, color = if (testPassed.value) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error) }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onPrices) { Text("价格设置（${printer.priceCount} 项）") }
                TextButton(onClick = {
                    ShopStore.removePrinter(printer.id)
                    // An applied shop re-sends its printer count to the server.
                    if (shopState.value.status != ShopStatus.NONE) scope.launch { submitShop(ShopStore.sitePrices(), shopState) }
                }) { Text("删除打印机", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/** "HH:MM" to minutes of the day, or null when it is not a time. */
private fun minuteOf(text: String): Int? {
    // Splits on colons. For example, "08:30" gives 8 * 60 + 30 = 510, while "24:00", "8:30:00",
    // "8" and an empty field all give null.
    val parts = text.trim().split(":")
    val h = parts.getOrNull(0)?.toIntOrNull() ?: return null
    val m = parts.getOrNull(1)?.toIntOrNull() ?: return null
    // parts.size == 2 rejects extra segments that the two getOrNull reads would otherwise ignore.
    return if (parts.size == 2 && h in 0..23 && m in 0..59) h * 60 + m else null
}

/*
 * Lists site orders from SiteOrderStore and acts on them. print() downloads an order's job through
 * GatewayApi, sends it to the site printer with deliver, then reports the outcome both to the
 * gateway and to SiteOrderStore. Pickup verification marks the first matching unpicked order as
 * picked up. The manual form builds a new SiteOrder priced from ShopStore.sitePrices.
 */
package com.pelvorio.goprt.ui.shop

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.SiteOrder
import com.pelvorio.goprt.data.SiteOrderStore
import com.pelvorio.goprt.data.model.PrintCatalog
import com.pelvorio.goprt.data.remote.GatewayApi
import kotlinx.coroutines.launch

/** 进站订单：打印到站点打印机、核销取件码、加单。 */
@Composable
fun SiteOrdersScreen() {
    val orders by SiteOrderStore.orders.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var verifyCode by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var pages by remember { mutableStateOf("1") }
    var copies by remember { mutableStateOf("1") }
    var materialId by remember { mutableStateOf("a4") }
    var serviceId by remember { mutableStateOf("bw") }
    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

    fun print(order: SiteOrder) {
        // Without a site printer the call stops at the toast; toast returns Unit, so return
        // toast(...) is a plain return.
        val p = ShopStore.sitePrinter() ?: return toast("请先添加打印机")
        scope.launch {
            val file = GatewayApi.download(order.jobId)
            val bytes = file.bytes
            // A null download body skips delivery and leaves result null.
            val result = if (bytes == null) null
            else deliver(mutableStateOf(p.transport), mutableStateOf(p.driver), mutableStateOf(p.ip),
                mutableStateOf(p.ippPath), mutableStateOf(p.queue), bytes)
            // Success needs both a downloaded body and an ok delivery; bytes.size is reported to
            // the gateway along with the job.
            if (bytes != null && result?.ok == true) {
                GatewayApi.markPrinted(order.jobId, bytes.size)
                SiteOrderStore.markPrinted(order.id)
                toast("已打印 ${order.shortCode}")
            } else {
                // The failure reason is the delivery's when delivery ran, otherwise the download
                // error.
                val reason = result?.reason ?: file.error
                GatewayApi.markFailed(order.jobId, reason)
                SiteOrderStore.markFailed(order.id, reason)
                toast("打印失败：$reason")
            }
        }
    }

    PageScaffold(title = "进站订单") {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(verifyCode, { verifyCode = it }, Modifier.weight(1f), label = { Text("核销取件码") }, singleLine = true)
                // The trimmed input must be non-empty and equal either the pickup code or the
                // short code of an order not yet picked up. The first such order in list order is
                // marked.
                Button(onClick = {
                    val c = verifyCode.trim()
                    val o = orders.firstOrNull { !it.pickedUp && c.isNotEmpty() && (it.pickupCode == c || it.shortCode == c) }
                    if (o == null) toast("没有待取件的订单：$c")
                    else { SiteOrderStore.markPicked(o.id); verifyCode = ""; toast("已核销 ${o.pickupCode}") }
                }) { Text("核销") }
            }
        }
        // Keyed by order id so rows keep their identity when the list changes.
        items(orders, key = { it.id }) { o ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${o.shortCode} · ${o.printerName}", style = MaterialTheme.typography.titleSmall)
                        Text("${o.pages} 页 × ${o.copies} 份 · ${o.materialName} · ${o.serviceName}", style = MaterialTheme.typography.bodySmall)
                        // A blank status is shown as pending; the amount is shown to two decimals,
                        // e.g. 3.5 renders as ¥3.50.
                        Text("¥%.2f · %s%s".format(o.amountYuan, o.status.ifBlank { "待打印" }, if (o.pickedUp) " · 已取件" else ""),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // Print is offered only until the order is picked up.
                    if (!o.pickedUp) OutlinedButton(onClick = { print(o) }) { Text("打印") }
                }
            }
        }
        item {
            Text("手动加单", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(code, { code = it }, Modifier.weight(2f), label = { Text("取件码") }, singleLine = true)
                OutlinedTextField(pages, { pages = it }, Modifier.weight(1f), label = { Text("页数") }, singleLine = true)
                OutlinedTextField(copies, { copies = it }, Modifier.weight(1f), label = { Text("份数") }, singleLine = true)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                PrintCatalog.materials.forEach { m -> FilterChip(materialId == m.id, { materialId = m.id }, { Text(m.name) }) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                PrintCatalog.services.forEach { s -> FilterChip(serviceId == s.id, { serviceId = s.id }, { Text(s.name) }) }
            }
            // The code must not be blank, and pages and copies must parse as positive integers.
            // The unit price is looked up by material and service key and falls back to 0.0 when
            // the site has no price for it; e.g. unit 0.5 with 3 pages and 2 copies gives 3.0
            // yuan. Both id and createdAt come from the current time. After adding, only the code
            // field is cleared; the other choices stay.
            Button(onClick = {
                val n = pages.toIntOrNull()?.takeIf { it > 0 }
                val k = copies.toIntOrNull()?.takeIf { it > 0 }
                if (code.isBlank() || n == null || k == null) return@Button toast("请填写取件码、页数和份数")
                val unit = ShopStore.sitePrices()[PrintCatalog.priceKey(materialId, serviceId)] ?: 0.0
                SiteOrderStore.add(SiteOrder(
                    id = "so-${System.currentTimeMillis()}", pickupCode = code.trim(),
                    printerName = ShopStore.sitePrinter()?.name ?: "站点打印机", pages = n, copies = k,
                    materialName = PrintCatalog.material(materialId)?.name.orEmpty(),
                    serviceName = PrintCatalog.service(serviceId)?.name.orEmpty(),
                    amountYuan = unit * n * k, createdAt = System.currentTimeMillis(),
                ))
                code = ""
            }) { Text("加单") }
        }
    }
}

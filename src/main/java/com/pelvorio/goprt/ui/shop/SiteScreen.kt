/*
 * Shows the shop's review status with refresh and demo controls, its printer list with an add
 * form, and the payout section, all driven by ShopStore's state collected at the top. Printer
 * cards route to detail and price pages through onRoute. Review refresh asks the server about the
 * current phone, then resets, syncs or reports a connection failure.
 */
package com.pelvorio.goprt.ui.shop

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.pelvorio.goprt.data.ShopStatus
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.label
import com.pelvorio.goprt.ui.ShopRoute
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 站点页：审核状态与试运行、打印机列表与添加、收款与提现。 */
@Composable
fun SiteScreen(onRoute: (ShopRoute) -> Unit, onSwitchToUser: () -> Unit, onLogout: () -> Unit) {
    val shopState = ShopStore.state.collectAsState()
    val shop = shopState.value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var ip by remember { mutableStateOf("") }
    // The Alipay fields are seeded once from the profile and are not refreshed when the stored
    // profile changes later. They reach the store only through the bind button.
    var alipayAccount by remember { mutableStateOf(shop.profile.alipayAccount) }
    var alipayName by remember { mutableStateOf(shop.profile.alipayName) }

    // A blank shop name falls back to a default title.
    PageScaffold(title = shop.profile.shopName.ifBlank { "我的站点" }, actions = {
        TextButton(onClick = onSwitchToUser) { Text("切换到用户") }
        TextButton(onClick = onLogout) { Text("退出") }
    }) {
        item {
            Text("状态：${shop.status.label()}", style = MaterialTheme.typography.titleMedium)
            if (shop.status == ShopStatus.TRIAL) Text("试运行剩余 ${shop.trialRemainingDays} 天")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    scope.launch {
                        // Uses ShopStore's current phone when there is one, else the profile
                        // phone. The result is handled in three cases: null is reported as
                        // unreachable, blank resets the stored application, and anything else is
                        // synced as the review status.
                        val remote = fetchReviewStatus(ShopStore.currentPhone() ?: shop.profile.phone)
                        when {
                            remote == null -> Toast.makeText(context, "连不上服务器，稍后再试", Toast.LENGTH_SHORT).show()
                            remote.isBlank() -> ShopStore.resetStaleApplication()
                            else -> ShopStore.syncReviewStatus(remote)
                        }
                    }
                }) { Text("刷新审核状态") }
                // Apply is offered only while the status is NONE.
                if (shop.status == ShopStatus.NONE) Button(onClick = { onRoute(ShopRoute.Apply) }) { Text("申请开店") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Demo controls depend on status: approve while reviewing, promote during trial.
                // Reset is always shown.
                if (shop.status == ShopStatus.REVIEWING) TextButton(onClick = { ShopStore.approveForDemo() }) { Text("演示：审核通过") }
                if (shop.status == ShopStatus.TRIAL) TextButton(onClick = PassTrialForDemoAction(ShopStore)) { Text("演示：转正") }
                TextButton(onClick = { ShopStore.resetForDemo() }) { Text("演示：重置") }
            }
        }
        item { Text("打印机", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp)) }
        // Keyed by printer id. Tapping the card opens the detail page; the trailing button goes
        // straight to prices.
        items(shop.printers, key = { it.id }) { p ->
            Card(onClick = { onRoute(ShopRoute.PrinterDetail(p.id)) }, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name + if (p.tested) " ✓ 已测试" else "", style = MaterialTheme.typography.titleSmall)
                        Text("${p.ip} · 价格 ${p.priceCount} 项 · ${p.openHoursText()}", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = { onRoute(ShopRoute.Prices(p.id)) }) { Text("价格") }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text("名称") }, singleLine = true)
                OutlinedTextField(ip, { ip = it }, Modifier.weight(1f), label = { Text("IP") }, singleLine = true)
            }
            // An IP is required but the name may be blank, and both fields clear after adding.
            // shop here is the state from the current composition, so the NONE check uses the
            // status shown on screen.
            Button(onClick = {
                if (ip.isBlank()) { Toast.makeText(context, "请填写打印机 IP", Toast.LENGTH_SHORT).show(); return@Button }
                ShopStore.addPrinter(name, ip)
                name = ""; ip = ""
                // An applied shop re-sends its printer count to the server.
                if (shop.status != ShopStatus.NONE) scope.launch { submitShop(ShopStore.sitePrices(), shopState) }
            }) { Text("添加打印机") }
        }
        item {
            Text("收款与提现", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
            // Balances are kept in cents and shown in yuan, e.g. 12345 cents displays as ¥123.45.
            Text("可提现 ¥%.2f · 已提现 ¥%.2f".format(shop.withdrawableCents / 100.0, shop.withdrawnCents / 100.0))
            // The fee rate is a fraction shown as a whole percent, e.g. 0.06 displays as 6%. The
            // last withdrawal time is appended only when it is set.
            Text("技术服务费 %.0f%%".format(shop.techFeeRate * 100) +
                (shop.lastWithdrawAt?.let { " · 上次提现 " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(it)) } ?: ""),
                style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(alipayAccount, { alipayAccount = it }, Modifier.weight(1f), label = { Text("支付宝账号") }, singleLine = true)
                OutlinedTextField(alipayName, { alipayName = it }, Modifier.weight(1f), label = { Text("实名") }, singleLine = true)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    ShopStore.saveAlipay(alipayAccount, alipayName)
                    Toast.makeText(context, "已绑定支付宝", Toast.LENGTH_SHORT).show()
                }) { Text("绑定支付宝") }
                // The amount is read before withdraw(), so the message quotes the balance as
                // displayed when tapped. A false result shows the hint to bind Alipay and have a
                // balance.
                Button(onClick = {
                    val amount = shop.withdrawableCents / 100.0
                    Toast.makeText(
                        context,
                        if (ShopStore.withdraw()) "已提现 ¥%.2f 到支付宝".format(amount) else "请先绑定支付宝，且有可提现余额",
                        Toast.LENGTH_SHORT,
                    ).show()
                }) { Text("提现") }
            }
        }
    }
}

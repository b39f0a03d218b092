/*
 * Edits the shop's portal price for every material × service pair as text, seeded from
 * ShopStore.sitePrices and kept in a local map keyed by PrintCatalog.priceKey. On save, each grid
 * cell is first written back to ShopStore. Then, unless the shop status is NONE, the application
 * is resubmitted through ApplicationApi with those site prices. ShopStore.state is collected to
 * find the printer and read the status, and a local publishing flag blocks a second submit while
 * one is in flight.
 */
package com.pelvorio.goprt.ui.shop

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelvorio.goprt.data.ShopStatus
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.model.PrintCatalog
import com.pelvorio.goprt.data.remote.ApplicationApi
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 门户价目编辑器 —— 独立子页面。
 * 按 材质 × 服务 给出**门户价**;留空或不大于 0 即清空该格的门户售价。
 * 保存会存本地;已提交入驻时会重新提交资料一起发布。
 */
@Composable
fun PriceEditorScreen(printerId: String, onBack: () -> Unit) {
    val shopState by ShopStore.state.collectAsState()
    // A printerId missing from the store calls onBack during composition and emits no UI; this
    // repeats on each recomposition while the printer stays missing. Only printer.id is used
    // further down.
    val printer = shopState.printers.firstOrNull { it.id == printerId } ?: run { onBack(); return }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flag disables the button and is also checked inside onClick, so a second tap cannot
    // start another submit.
    var publishing by remember { mutableStateOf(false) }

    // Keyed on the printer id, so typed text survives recomposition caused by store updates and
    // resets only for another printer. The stored portal prices are shown with two decimals and a
    // point in any locale, e.g. 1.5 becomes "1.50".
    var values by remember(printer.id) {
        // Cells with no stored price have no key in this map, so their field shows an empty string
        // and the placeholder.
        mutableStateOf(ShopStore.sitePrices().mapValues { "%.2f".format(Locale.ROOT, it.value) })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("门户价格设置", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header is a separate lazy item, above all material sections.
            item {
                Text("门户售价（元/页）", style = MaterialTheme.typography.titleSmall)
                Text(
                    "设置放到 GoPrint 门户的下单价；留空/0 = 不在门户售卖（用户端按本店真实报价兜底）。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Each material adds two lazy items, a title and one Column holding every service row,
            // so all of a material's rows are composed together.
            PrintCatalog.materials.forEach { mat ->
                item {
                    Text(mat.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 10.dp, bottom = 2.dp))
                }
                item {
                    Column {
                        PrintCatalog.services.forEach { svc ->
                            val key = PrintCatalog.priceKey(mat.id, svc.id)
                            // The service name takes the remaining width, and the price field is
                            // fixed at 140dp.
                            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(svc.name, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                                // Typing is not validated here, so any text is kept until save.
                                // Each edit copies the map, so Compose sees a new state value.
                                OutlinedTextField(
                                    value = values[key] ?: "",
                                    onValueChange = { v -> values = values.toMutableMap().apply { put(key, v) } },
                                    modifier = Modifier.width(140.dp),
                                    placeholder = { Text("不售卖", style = MaterialTheme.typography.bodySmall) },
                                    suffix = { Text("元") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    singleLine = true,
                                    shape = RoundedCornerShape(10.dp),
                                )
                            }
                        }
                    }
                }
            }
            item {
                Spacer(Modifier.height(10.dp))
                // The button is disabled while publishing and its label changes, but the local
                // save below still runs before every publish attempt.
                Button(
                    onClick = {
                        if (publishing) return@Button
                        // 1) 存本地
                        PrintCatalog.materials.forEach { mat ->
                            PrintCatalog.services.forEach { svc ->
                                val key = PrintCatalog.priceKey(mat.id, svc.id)
                                // Text is trimmed before parsing. Missing, blank or non-numeric
                                // input becomes null, so " 1.5 " gives 1.5 and "" or "abc" gives
                                // null.
                                val v = values[key]?.trim().orEmpty().toDoubleOrNull()
                                // Zero and negative values are passed as null, which clears that
                                // cell: "0" gives 0.0 and then null, while "2" stays 2.0. Every
                                // cell in the grid is written, including untouched ones.
                                ShopStore.setSitePrice(mat.id, svc.id, v?.takeIf { !(it <= 0) })
                            }
                        }
                        // 2) 发布到门户(重新提交入驻档案，携带 sitePrices)
                        val s = ShopStore.state.value
                        if (s.status == ShopStatus.NONE) {
                            // With status NONE there is nothing to republish yet. The prices stay
                            // saved locally, the user is told they will go out with the
                            // application, and the screen closes without a network call.
                            Toast.makeText(context, "已保存，提交入驻后会一起发布", Toast.LENGTH_SHORT).show(); onBack(); return@Button
                        }
                        publishing = true
                        scope.launch {
                            // The submit sends the profile, the printer count and the number of
                            // printers with a non-empty price list, all taken from the snapshot s
                            // read at click time. The site prices are re-read from ShopStore, so
                            // they include the writes just made.
                            val r = ApplicationApi.submit(s.profile, s.printers.size, s.printers.count { it.prices.isNotEmpty() }, ShopStore.sitePrices())
                            // The flag is cleared before the result is checked, so after a failure
                            // the button is enabled again for a retry.
                            publishing = false
                            // Only a successful result closes the screen. On failure, a long toast
                            // shows the server message and the typed values stay in place.
                            if (r.ok) { Toast.makeText(context, "价目已发布，用户端会按新价目下单", Toast.LENGTH_SHORT).show(); onBack() }
                            else Toast.makeText(context, "发布失败：${r.message}", Toast.LENGTH_LONG).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !publishing,
                    shape = RoundedCornerShape(12.dp),
                ) { Text(if (publishing) "发布中…" else "保存并发布") }
            }
        }
    }
}

package com.pelvorio.goprt

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pelvorio.goprt.data.AppPrefs
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.model.Printer
import com.pelvorio.goprt.data.remote.ApplicationApi
import com.pelvorio.goprt.ui.Role
import com.pelvorio.goprt.ui.ShopRoute
import com.pelvorio.goprt.ui.TabBar
import com.pelvorio.goprt.ui.home.HomeScreen
import com.pelvorio.goprt.ui.print.OrdersScreen
import com.pelvorio.goprt.ui.print.PrintScreen
import com.pelvorio.goprt.ui.shop.ApplyScreen
import com.pelvorio.goprt.ui.shop.MapPickerScreen
import com.pelvorio.goprt.ui.shop.PriceEditorScreen
import com.pelvorio.goprt.ui.shop.PrinterDetailScreen
import com.pelvorio.goprt.ui.shop.SiteOrdersScreen
import com.pelvorio.goprt.ui.shop.SiteScreen
import com.pelvorio.goprt.ui.theme.GoPrtTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 根界面：按身份（用户 / 站点）切换页面与底部标签栏。 */
@Composable
fun App() {
    GoPrtTheme {
        // The site side reopens only when the last role was SITE and its saved phone still logs in.
        var role by remember {
            mutableStateOf(if (AppPrefs.lastRole() == Role.SITE.name && ShopStore.loginAsSite(AppPrefs.phone())) Role.SITE else Role.USER)
        }
        var tab by remember { mutableIntStateOf(0) }
        var printer by remember { mutableStateOf<Printer?>(null) }
        var route by remember { mutableStateOf<ShopRoute?>(null) }
        var askPhone by remember { mutableStateOf(false) }
        fun switchTo(r: Role) { role = r; tab = 0; route = null; AppPrefs.setLastRole(r.name) }

        if (role == Role.SITE) LaunchedEffect(Unit) {
            // Heartbeat: the site reports online, its printer's IP and driver while this side is open.
            withContext(Dispatchers.IO) {
                while (true) {
                    ApplicationApi.reportHealth(ShopStore.currentPhone().orEmpty(), true, AppPrefs.printerHost(), AppPrefs.printerDriver())
                    delay(30_000)
                }
            }
        }

        val sub = printer != null || route != null
        Scaffold(bottomBar = { if (!sub) TabBar(role, tab) { tab = it } }) { padding ->
            Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
                val p = printer
                when (val r = route) {
                    null -> when {
                        role == Role.USER && p != null -> PrintScreen(p, onBack = { printer = null }, onSubmitted = { printer = null; tab = 1 })
                        role == Role.USER && tab == 0 -> HomeScreen(onPrinterClick = { printer = it }, onSwitchToSite = { askPhone = true })
                        role == Role.USER -> OrdersScreen()
                        tab == 0 -> SiteScreen(
                            onRoute = { route = it },
                            onSwitchToUser = { ShopStore.loginAsUser(); AppPrefs.setSession(Role.USER.name, null); switchTo(Role.USER) },
                            onLogout = { ShopStore.loginAsUser(); AppPrefs.clearSession(); switchTo(Role.USER) },
                        )
                        else -> SiteOrdersScreen()
                    }
                    ShopRoute.Apply -> ApplyScreen(onBack = { route = null }, onPickLocation = { route = ShopRoute.MapPicker })
                    ShopRoute.MapPicker -> {
                        val profile = ShopStore.state.value.profile
                        MapPickerScreen(profile.latitude, profile.longitude, onBack = { route = ShopRoute.Apply },
                            onConfirm = { lat, lng -> ShopStore.setLocation(lat, lng); route = ShopRoute.Apply })
                    }
                    is ShopRoute.PrinterDetail -> PrinterDetailScreen(r.printerId, onBack = { route = null },
                        onPrices = { route = ShopRoute.Prices(r.printerId) })
                    is ShopRoute.Prices -> PriceEditorScreen(r.printerId, onBack = { route = null })
                }
            }
        }

        if (askPhone) {
            var phone by remember { mutableStateOf(AppPrefs.phone()) }
            var error by remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { askPhone = false },
                title = { Text("站点登录") },
                text = {
                    Column {
                        OutlinedTextField(phone, { phone = it }, label = { Text("手机号") }, singleLine = true)
                        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        when {
                            phone.isBlank() -> error = "请输入手机号"
                            ShopStore.loginAsSite(phone) -> {
                                AppPrefs.setSession(Role.SITE.name, phone.trim())
                                askPhone = false
                                switchTo(Role.SITE)
                            }
                            else -> error = "该站点已绑定其它手机号"
                        }
                    }) { Text("登录") }
                },
                dismissButton = { TextButton(onClick = { askPhone = false }) { Text("取消") } },
            )
        }
    }
}

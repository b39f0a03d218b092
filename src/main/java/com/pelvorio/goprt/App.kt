package com.pelvorio.goprt

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pelvorio.goprt.data.AppPrefs
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.ui.Role
import com.pelvorio.goprt.ui.TabBar
import com.pelvorio.goprt.ui.home.HomeScreen
import com.pelvorio.goprt.ui.theme.GoPrtTheme

/** 根界面：按身份（用户 / 站点）切换页面与底部标签栏。 */
@Composable
fun App() {
    GoPrtTheme {
        // The site side reopens only when the last role was SITE and its saved phone still logs in.
        var role by remember {
            mutableStateOf(if (AppPrefs.lastRole() == Role.SITE.name && ShopStore.loginAsSite(AppPrefs.phone())) Role.SITE else Role.USER)
        }
        var tab by remember { mutableIntStateOf(0) }
        Scaffold(bottomBar = { TabBar(role, tab) { tab = it } }) { padding ->
            Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
                HomeScreen(onPrinterClick = {}, onSwitchToSite = {})
            }
        }
    }
}

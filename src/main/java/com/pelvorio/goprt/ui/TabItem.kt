/*
 * Draws the bottom navigation bar from one of two fixed two-tab lists, chosen by role. The caller
 * owns the selected index. The bar only reports taps through onSelect, so the highlight moves only
 * after the caller passes the new index back in.
 */
package com.pelvorio.goprt.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.List
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

private data class TabItem(val icon: ImageVector, val label: String)

/**
 * Both lists use the same icons in the same order, so indexes 0 and 1 mean matching positions for
 * either role.
 */
private val userTabs = listOf(TabItem(Icons.Outlined.Home, "首页"), TabItem(Icons.Outlined.List, "订单"))
private val siteTabs = listOf(TabItem(Icons.Outlined.Home, "站点"), TabItem(Icons.Outlined.List, "进站订单"))

/** 底部标签栏：用户端与站点端各有一组标签。 */
@Composable
fun TabBar(role: Role, selected: Int, onSelect: (Int) -> Unit) {
    /**
     * An index outside 0..1, such as selected = 2, leaves no tab highlighted.
     */
    NavigationBar {
        (if (role == Role.SITE) siteTabs else userTabs).forEachIndexed { i, tab ->
            NavigationBarItem(
                selected = i == selected,
                onClick = { onSelect(i) },
                icon = { Icon(tab.icon, null) },
                label = { Text(tab.label) },
            )
        }
    }
}

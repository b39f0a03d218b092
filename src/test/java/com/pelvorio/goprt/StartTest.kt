/*
 * Seeds the saved shop as JSON in the app's shared preferences, launches MainActivity by hand, and
 * checks that ShopStore restored it field by field. It then scrolls the home screen's list to each
 * nearby printer and checks its hours and lowest price.
 */
package com.pelvorio.goprt

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelvorio.goprt.data.ShopStatus
import com.pelvorio.goprt.data.ShopStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1 start and J2 user home, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * This rule starts no activity, so the test can write preferences before MainActivity reads
     * them at launch.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun restoresSavedShopAndShowsNearbyPrinters() {
        // commit() writes synchronously, so the state is on disk before the launch below.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("goprt_prefs", Context.MODE_PRIVATE).edit()
            .putString("shop_state", """{"printers":[{"id":"site-1a","name":"前台机","ip":"127.0.0.1","openFrom":540,"openTo":1080,"prices":{"a4:bw":0.3}}],"profile":{"shopName":"小店","phone":"13800000000"},"status":"TRIAL"}""")
            .commit()
        // use() closes the scenario when the block ends.
        ActivityScenario.launch(MainActivity::class.java).use {
            val s = ShopStore.state.value
            assertEquals("小店", s.profile.shopName)
            assertEquals(ShopStatus.TRIAL, s.status)
            // single() also fails if the restore added or dropped a printer.
            assertEquals(540 to 1080, s.printers.single().openFrom to s.printers.single().openTo)
            // The price map must match exactly, key and value.
            assertEquals(mapOf("a4:bw" to 0.3), s.printers.single().prices)

            compose.onNodeWithText("邻近打印机，皆为我所用！").assertExists()
            // name, hours, lowest price of each nearby printer
            listOf(
                Triple("赵叔家共享打印点", "营业 08:00–22:00", "¥0.12/页 起"),
                Triple("社区便利店（收银台）", "营业 07:00–23:00", "¥0.18/页 起"),
                Triple("物业前台自助机", "营业 09:00–18:00", "¥0.30/页 起"),
                Triple("7 号楼邻家打印", "营业 全天接单 · 营业中", "¥0.25/页 起"),
                Triple("快递驿站打印角", "营业 08:00–20:00", "¥0.35/页 起"),
            ).forEach { (name, hours, price) ->
                compose.onNode(hasScrollAction()).performScrollToNode(hasText(name))
                // The hours are matched as a substring; the price must match its node's whole
                // text.
                compose.onNodeWithText(hours, substring = true).assertExists()
                compose.onNodeWithText(price).assertExists()
            }
            // performScrollToNode fails when no node matches, so this scroll doubles as the check
            // that the section exists.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("文档点对点传输", substring = true))
        }
    }
}

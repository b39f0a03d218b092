/*
 * Exercises a site printer's page in MainActivity: saving settings and opening hours, the
 * connectivity test, and test prints over each transport. Results are checked in ShopStore,
 * AppPrefs and the documents that spooled lists. Each screen test starts from resetShop, launches
 * its own ActivityScenario, and logs in and adds a printer through openPrinterPage. Prints are
 * checked by snapshotting spooled before the action and diffing after it in sentSince. The last
 * test calls SnmpMonitor, PrinterDirect and LpdPrinter directly, with no screen.
 */
package com.pelvorio.goprt

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelvorio.goprt.data.AppPrefs
import com.pelvorio.goprt.data.ShopPrinter
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.remote.LpdPrinter
import com.pelvorio.goprt.data.remote.PrinterDirect
import com.pelvorio.goprt.data.model.PrinterState
import com.pelvorio.goprt.printer.snmp.SnmpMonitor
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A printer's page: J6 settings, J7 connectivity test, J8 test print, against the printer stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrintService::class])
class PrinterTest {
    /**
     * An empty rule: each test launches MainActivity itself with ActivityScenario, so it can close
     * the activity and then inspect what was saved.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Clears the shop before each test so the single printer that printer() expects is the one the
     * test adds.
     */
    @Before
    fun freshShop() = resetShop()

    /** Logs in, adds a printer at [ip] and opens its page; returns the started activity. */
    private fun openPrinterPage(scenario: ActivityScenario<MainActivity>, ip: String = "127.0.0.1"): Activity {
        compose.loginSite("13700000001")
        compose.addPrinter("前台机", ip)
        compose.tap("前台机")
        lateinit var activity: Activity
        // onActivity runs the block on the main thread and returns only after it has run, so
        // activity is set by the time it is returned.
        scenario.onActivity { activity = it }
        return activity
    }

    private fun printer(): ShopPrinter = ShopStore.state.value.printers.single()

    /** Picks a transport and driver, saves, prints the test page; returns what the printer received once it is done. */
    private fun printTestPage(transport: String, driver: String = "pcl"): List<String> {
        // The snapshot is taken before any tap so that only files from this print are counted.
        val before = spooled()
        compose.tap(transport)
        compose.tap(driver)
        // Settings are saved before printing so the print uses the transport and driver just
        // chosen.
        compose.tap("保存打印设置")
        compose.tap("打印测试页")
        return sentSince(before)
    }

    /** Waits until the send is over (打印测试页 enabled again) and the printer has new documents; returns them. */
    private fun sentSince(before: Set<String>): List<String> {
        // Both conditions are needed: new files can appear before the send is over, and the
        // enabled button alone also holds before the send starts.
        compose.waitUntil(10_000) { spooled() != before && compose.onAllNodes(hasText("打印测试页") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return (spooled() - before).toList()
    }

    /** Taps 测试连接 and waits until the test is done: its [result] shows and the button is back. */
    private fun testConnection(result: String) {
        compose.tap("测试连接")
        // Uses substring matching because the success text continues with a page count after 连接正常
        // · 已打印.
        compose.waitUntil(10_000) { listOf(result, "测试连接").all { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() } }
    }

    /**
     * The scenario is closed before anything is read, so the assertions see what was saved. 09:00
     * and 21:30 are stored as minutes: 9 × 60 = 540 and 21 × 60 + 30 = 1290.
     */
    @Test
    fun settingsAreSavedAndSurviveARestart() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openPrinterPage(scenario)
            compose.type("开门 HH:MM", "09:00")
            compose.type("打烊 HH:MM", "21:30")
            compose.tap("保存营业时间")
            // These are the first two toggles on the page; the assertions read them back as footer
            // off and sharing on.
            compose.onAllNodes(isToggleable())[0].performClick()
            compose.onAllNodes(isToggleable())[1].performClick()
            compose.tap("LPD")
            compose.tap("ps")
            compose.type("LPD 队列", "RAW")
            compose.tap("保存打印设置")
        }
        val saved = printer()
        assertEquals(540 to 1290, saved.openFrom to saved.openTo)
        assertEquals(listOf(false, true, "lpd", "ps", "RAW"), listOf(saved.footerEnabled, saved.sharing, saved.transport, saved.driver, saved.queue))
        // Saving also copies the printer's host and driver into AppPrefs.
        assertEquals("127.0.0.1" to "ps", AppPrefs.printerHost() to AppPrefs.printerDriver())
        // Dropping the in-memory shop and attaching again reloads it from storage, and the
        // reloaded printer must equal the saved one.
        ShopStore.resetForDemo()
        ShopStore.attach(ApplicationProvider.getApplicationContext<Context>())
        assertEquals(saved, printer())
    }

    /**
     * A reachable printer marks the printer tested and shows its page count. An address where
     * nothing listens clears the flag again.
     */
    @Test
    fun connectivityTestMarksThePrinterAndReadsItsPageCount() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openPrinterPage(scenario)
            testConnection("连接正常 · 已打印 ")
            assertTrue(printer().tested)

            compose.type("IP", "127.0.0.2") // nothing listens there
            // The failure text names the unreachable address together with port 9100.
            testConnection("连接失败：127.0.0.2:9100 不可达")
            assertFalse(printer().tested)
        }
    }

    /**
     * Each transport leaves a file whose name ends with that transport, and IPP with the pdf
     * driver sends a document starting with %PDF.
     */
    @Test
    fun testPrintReachesThePrinterByEachTransport() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val activity = openPrinterPage(scenario)
            assertTrue(printTestPage("9100 直连").single().endsWith("-socket.bin"))
            assertTrue(printTestPage("LPD").single().endsWith("-lpd.bin"))
            val ipp = printTestPage("IPP", "pdf").single()
            assertTrue(ipp.endsWith("-ipp.bin") && File(spool, ipp).readText().startsWith("%PDF"))

            // a picked file goes through the gateway and back before it is delivered
            val before = spooled()
            compose.tap("测试打印")
            answerPicker(activity, shareFile(activity, "test.pdf", pdf(2)))
            // The delivered bytes equal the picked 2-page PDF, so the file comes through the
            // gateway unchanged.
            assertEquals(String(pdf(2)), File(spool, sentSince(before).single()).readText())

            // 系统打印 goes through PrintManager, which ShadowPrintService records under the job name.
            compose.tap("系统打印")
            compose.tap("打印测试页")
            compose.waitUntil(10_000) { ShadowPrintService.jobs.isNotEmpty() }
            assertEquals("GoPrt 测试页", ShadowPrintService.jobs.single().first)
            assertTrue(String(ShadowPrintService.jobs.single().second).startsWith("%PDF"))

            shadowOf(activity).clearNextStartedActivities() // the file picker
            compose.tap("iPrint")
            compose.tap("打印测试页")
            // iPrint starts an activity instead of printing: a chooser wrapping a view intent for
            // the test page's content URI with the PDF type.
            compose.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
            val chooser = shadowOf(activity).nextStartedActivity
            @Suppress("DEPRECATION")
            val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("content://com.pelvorio.goprt.fileprovider/print/goprt-testpage.pdf", view.data.toString())
            assertEquals("application/pdf", view.type)
        }
    }

    /**
     * SNMP reports the local printer as online and idle, and its page counter rises by the pages
     * sent over port 9100. A port that gets no answer reads as offline, and an LPD refusal is
     * turned into a reason text.
     */
    @Test
    fun snmpCountsPagesAndLpdRefusalIsReported() = runBlocking {
        val monitor = SnmpMonitor("127.0.0.1")
        val before = monitor.queryPrinterStatus()
        assertTrue(before.isOnline)
        assertEquals(PrinterState.IDLE, before.state)
        assertTrue(PrinterDirect.send("127.0.0.1", 9100, pdf(3)).ok)
        // The counter can update after the send returns, so it is polled until it has risen by at
        // least 3 and then asserted to have risen by exactly 3.
        compose.waitUntil(10_000) { runBlocking { monitor.queryPrinterStatus() }.totalPagesPrinted >= before.totalPagesPrinted + 3 }
        assertEquals(before.totalPagesPrinted + 3, monitor.queryPrinterStatus().totalPagesPrinted)
        // With a 300 ms timeout, a query to port 1161 that gets no answer must read as offline
        // rather than throw.
        val silent = SnmpMonitor("127.0.0.1", 1161, timeoutMs = 300).queryPrinterStatus()
        assertFalse(silent.isOnline)
        assertEquals(PrinterState.OFFLINE, silent.state)
        assertNull(monitor.queryOidAsLong("1.3.6.1.2.1.1.99.0")) // the agent answers noSuchName with a NULL value

        // Port 0 takes a free loopback port with a backlog of 1. The thread reads one byte of the
        // request and answers 1, a non-zero acknowledgement that LpdPrinter reports as a refusal
        // with the code in hex.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread { server.accept().use { it.getInputStream().read(); it.getOutputStream().write(1) } }
            val r = LpdPrinter.print("127.0.0.1", pdf(1), port = server.localPort)
            assertFalse(r.ok)
            assertEquals("LPD 打印失败：打印机拒绝（LPD 应答 0x1）", r.reason)
        }
    }
}

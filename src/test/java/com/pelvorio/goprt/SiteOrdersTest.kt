/*
 * Runs the site's order queue, payout and heartbeat through MainActivity, with orders created on
 * the server and files sent through GatewayApi. start launches the app and logs in. serverOrder
 * puts a user's order for this site on the server and waits until it tops the queue on screen, so
 * the first 打印 button belongs to it. Results are read back from the server with serverStatus, from
 * SiteOrderStore, and from the spool.
 */
package com.pelvorio.goprt

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.pelvorio.goprt.data.AppPrefs
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.SiteOrderStore
import com.pelvorio.goprt.data.remote.GatewayApi
import com.pelvorio.goprt.data.remote.OrderSync
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The site's J13 order queue, J12 payout and J14 heartbeat, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SiteOrdersTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun freshShop() = resetShop()

    /**
     * The caller owns the returned scenario and must close it.
     */
    private fun start(phone: String): Pair<ActivityScenario<MainActivity>, Activity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.loginSite(phone)
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        return scenario to activity
    }

    /** A user's order for this site whose file (a [pages]-page PDF) waits at the gateway, or was [cancelled] there. */
    private fun serverOrder(activity: Activity, code: String, pages: Int, cancelled: Boolean = false): String {
        // Uploads the PDF to the gateway with its declared page count; the !! fails the test if
        // submit returns null.
        val job = runBlocking { GatewayApi.submit(activity, shareFile(activity, "$code.pdf", pdf(pages)), "$code.pdf", mapOf("pages_declared" to "$pages")) }!!
        // A cancelled gateway job makes the later print of this order fail.
        if (cancelled) runBlocking { GatewayApi.cancel(job.id) }
        // The order is priced at 20 cents a page, so 2 pages cost 40 cents.
        return compose.createOrder(JSONObject().put("siteId", OrderSync.SITE_ID).put("jobId", job.id)
            .put("pickupCode", code).put("pages", pages).put("copies", 1).put("material", "A4").put("service", "黑白打印")
            .put("amountCents", pages * 20)) { id ->
            // on top of the queue, and on the screen, whose first 打印 is then this order's
            SiteOrderStore.orders.value.firstOrNull()?.id == id &&
                compose.onAllNodesWithText("${code.takeLast(4)} · ", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Finds the server's order by its id.
     */
    private fun serverStatus(id: String) = serverOrders().single { it.getString("id") == id }.getString("status")

    /**
     * Prints one order, fails a cancelled one, verifies pick-up by the last four digits of the
     * code, and adds a walk-in order.
     */
    @Test
    fun queuePrintsFailsVerifiesAndAddsOrders() {
        val (scenario, activity) = start(uniquePhone())
        scenario.use {
            compose.addPrinter("前台机", "127.0.0.1")
            // Sets A4 black-and-white to ¥0.50 a page, the price the walk-in order at the end is
            // billed at.
            ShopStore.setPrice(ShopStore.state.value.printers.single().id, "a4", "bw", 0.5)
            compose.waitUntil(10_000) { OrderSync.online.value }
            compose.tap("进站订单")

            val printed = serverOrder(activity, "B-7788", 2)
            val before = spooled()
            // The newest order is shown first, so the first 打印 button belongs to the order just
            // created.
            compose.onAllNodesWithText("打印").onFirst().performClick()
            compose.waitUntil(10_000) { serverStatus(printed) == "waiting_pickup" && spooled() != before }
            // The spooled document is byte-for-byte the file that was uploaded to the gateway.
            assertEquals(String(pdf(2)), File(spool, (spooled() - before).single()).readText())
            assertEquals("waiting_pickup", SiteOrderStore.orders.value.single { it.id == printed }.status)

            val failed = serverOrder(activity, "B-6655", 1, cancelled = true)
            compose.onAllNodesWithText("打印").onFirst().performClick()
            compose.waitUntil(10_000) { serverStatus(failed) == "failed" }
            assertEquals("failed", SiteOrderStore.orders.value.single { it.id == failed }.status)
            compose.waitUntil(10_000) { ShadowToast.showedToast("打印失败：工单已取消，文件已删除") }

            // Only the last four characters of B-7788 are typed.
            compose.type("核销取件码", "7788")
            compose.tap("核销")
            compose.waitUntil(10_000) { serverStatus(printed) == "done" }
            assertTrue(SiteOrderStore.orders.value.single { it.id == printed }.pickedUp)

            // 2 pages × 3 copies × ¥0.50 = ¥3.00, with A4 and 黑白打印 filled in as defaults.
            compose.type("取件码", "C-1001")
            compose.type("页数", "2")
            compose.type("份数", "3")
            compose.tap("加单")
            val added = SiteOrderStore.orders.value.first()
            assertEquals(listOf("C-1001", "A4", "黑白打印"), listOf(added.pickupCode, added.materialName, added.serviceName))
            assertEquals(3.0, added.amountYuan, 1e-9)
        }
    }

    /**
     * Withdrawing is refused without an Alipay account. After demo approval and binding an
     * account, the whole balance of 2860 cents moves from withdrawable to withdrawn.
     */
    @Test
    fun withdrawNeedsAnAccountThenMovesTheBalance() {
        start(uniquePhone()).first.use {
            compose.tap("提现")
            assertEquals("请先绑定支付宝，且有可提现余额", ShadowToast.getTextOfLatestToast())
            // Moves the shop to reviewing so that the 演示：审核通过 button is offered.
            ShopStore.syncReviewStatus("reviewing")
            compose.tap("演示：审核通过")
            compose.type("支付宝账号", "shop@example.com")
            compose.type("实名", "赵六")
            compose.tap("绑定支付宝")
            compose.tap("提现")
            assertEquals("已提现 ¥28.60 到支付宝", ShadowToast.getTextOfLatestToast())
            assertEquals(0 to 2860, ShopStore.state.value.let { it.withdrawableCents to it.withdrawnCents })
            compose.onAllNodesWithText("可提现 ¥0.00 · 已提现 ¥28.60").onFirst().assertExists()
        }
    }

    /**
     * The application is created on the server before login so the heartbeat has a record to write
     * health into; the printer host and driver it reports come from AppPrefs.
     */
    @Test
    fun heartbeatReportsTheSitesPrinter() {
        val phone = uniquePhone()
        backend("POST", "/api/client/applications", JSONObject().put("shopName", "心跳站").put("address", "北门")
            .put("ownerName", "钱七").put("idNumber", "110101199001011234").put("phone", phone))
        ActivityScenario.launch(MainActivity::class.java).use {
            AppPrefs.setPrinterHost("127.0.0.1")
            AppPrefs.setPrinterDriver("ps")
            compose.loginSite(phone)
            // Polls the server until the application carries a health object.
            compose.waitUntil(10_000) { backend("GET", "/api/client/applications?phone=$phone").getJSONObject("application").has("health") }
            val health = backend("GET", "/api/client/applications?phone=$phone").getJSONObject("application").getJSONObject("health")
            assertEquals(listOf(true, "127.0.0.1", "ps"), listOf(health.getBoolean("online"), health.getString("ip"), health.getString("driver")))
        }
    }
}

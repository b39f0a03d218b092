/*
 * Drives the site side of MainActivity: phone login and binding, per-printer prices and publishing
 * them, the shop application with its validation, SMS check and map pick, and review status from
 * the server. Each test starts from resetShop, launches MainActivity with start, and uses small
 * wrappers over the shared compose helpers. Server state is set up and read through backend calls
 * keyed by the test's phone.
 */
package com.pelvorio.goprt

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.pelvorio.goprt.data.AppPrefs
import com.pelvorio.goprt.data.ShopProfile
import com.pelvorio.goprt.data.ShopStatus
import com.pelvorio.goprt.data.ShopStore
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The site side: J5 login, J9 prices, J10 application, J11 review status, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SiteTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun freshShop() = resetShop()

    /**
     * waitForIdle lets the first screen settle before the test acts on it.
     */
    private fun start() = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    private fun type(label: String, text: String) = compose.type(label, text)

    private fun login(phone: String) = compose.loginSite(phone)

    private fun addPrinter(name: String) = compose.addPrinter(name, "127.0.0.1")

    /**
     * Files the application directly on the server, without going through the app's form.
     */
    private fun applyOnServer(phone: String) = backend("POST", "/api/client/applications", JSONObject().put("shopName", "演示站")
        .put("address", "东门").put("ownerName", "王五").put("idNumber", "110101199001011234").put("phone", phone))

    /**
     * The first phone binds the site and a different phone is refused. An empty field asks for a
     * number, and the bound phone logs in again. After a simulated restart, the site screen
     * reopens on its own because the last role is SITE.
     */
    @Test
    fun loginBindsThePhoneRefusesAnotherAndRestartReopensTheSite() {
        start().use {
            login("13800000011")
            compose.onNodeWithText("状态：未申请").assertExists()
            assertEquals("SITE", AppPrefs.lastRole())
            compose.tap("切换到用户")
            login("13800000099")
            compose.onNodeWithText("该站点已绑定其它手机号").assertExists()
            // Clears the field so that tapping 登录 with no text shows the prompt.
            compose.onNode(hasSetTextAction()).performTextClearance()
            compose.onNodeWithText("登录").performClick()
            compose.onNodeWithText("请输入手机号").assertExists()
            compose.onNode(hasSetTextAction()).performTextInput("13800000011")
            compose.onNodeWithText("登录").performClick()
            compose.waitForIdle()
        }
        ShopStore.loginAsUser() // a new process starts logged out
        start().use {
            compose.onNodeWithText("状态：未申请").assertExists()
            assertEquals("13800000011", ShopStore.currentPhone())
        }
    }

    /**
     * Before the shop applies, saving prices keeps them local but sets them on every printer. Once
     * the shop is reviewing, saving the last printer's prices publishes them, and the server then
     * holds only a4:bw at 0.25.
     */
    @Test
    fun savedPricesReachEveryPrinterAndOnceAppliedTheServer() {
        val phone = uniquePhone()
        start().use {
            login(phone)
            addPrinter("一号机")
            addPrinter("二号机")
            // Opens the first printer's price dialog; its first text field is the A4
            // black-and-white price.
            compose.onAllNodesWithText("价格")[0].performClick()
            compose.waitForIdle()
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("0.3")
            compose.tap("保存并发布")
            assertEquals("已保存，提交入驻后会一起发布", ShadowToast.getTextOfLatestToast())
            assertEquals(2, ShopStore.state.value.printers.size)
            // Saving from one printer set the same price map on both printers.
            assertTrue(ShopStore.state.value.printers.all { it.prices == mapOf("a4:bw" to 0.3) })

            applyOnServer(phone)
            ShopStore.saveProfile(ShopProfile("演示站", "东门", "王五", "110101199001011234", phone, phoneVerified = true))
            ShopStore.syncReviewStatus("reviewing")
            // Scrolls to the second printer so that its 价格 button is the last one on screen.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("二号机", substring = true))
            compose.onAllNodesWithText("价格").onLast().performClick()
            compose.waitForIdle()
            compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("0.25")
            compose.tap("保存并发布")
            compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "价目已发布，用户端会按新价目下单" }
            val prices = backend("GET", "/api/client/applications?phone=$phone").getJSONObject("application").getJSONObject("prices")
            assertEquals(0.25, prices.getDouble("a4:bw"), 1e-9)
            assertEquals(1, prices.length())

            // a printer added later opens on the portal's prices, also where a comma is the decimal separator
            compose.waitUntil(10_000) { compose.onAllNodesWithText("门户价格设置").fetchSemanticsNodes().isEmpty() }
            addPrinter("三号机")
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("三号机", substring = true))
            val locale = Locale.getDefault()
            // A German locale uses a comma as the decimal separator, yet the field must still show
            // 0.25. The finally block restores the locale so later tests in the JVM are not
            // affected.
            Locale.setDefault(Locale.GERMANY)
            try {
                compose.onAllNodesWithText("价格").onLast().performClick()
                compose.waitForIdle()
                compose.onNodeWithText("0.25").assertExists()
            } finally {
                Locale.setDefault(locale)
            }
        }
    }

    /**
     * Submitting with gaps lists each missing field, prefixed by ·, and sends nothing. Once the
     * fields are filled, the phone re-verified and a map point picked, the application reaches the
     * server as reviewing with the printer's 0.3 price.
     */
    @Test
    fun applicationListsItsGapsThenReachesTheServerForReview() {
        val phone = uniquePhone()
        start().use {
            login(phone)
            addPrinter("前台机")
            val id = ShopStore.state.value.printers.single().id
            // The printer is marked tested and priced, so neither appears among the gaps listed.
            ShopStore.setTested(id, true)
            ShopStore.setPrice(id, "a4", "bw", 0.3)
            compose.tap("申请开店")
            compose.tap("提交申请")
            listOf("请填写站点名称", "请填写负责人姓名", "请填写身份证号", "请在地图上标注站点位置").forEach {
                // Scrolling to each message fails the test if that message is not shown.
                compose.onNode(hasScrollAction()).performScrollToNode(hasText("· $it"))
            }
            assertTrue(backend("GET", "/api/client/applications?phone=$phone").isNull("application"))

            type("站点名称", "东门打印站")
            type("站点地址", "东门 3 号")
            type("负责人姓名", "赵六")
            type("身份证号", "11010119900101123X")
            type("手机号", phone) // a changed phone must be verified again
            compose.tap("获取验证码")
            // Reads the shown code out of the on-screen 验证码： text.
            val sms = compose.onNodeWithText("验证码：", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
            type("验证码", sms.substringAfter("验证码："))
            compose.tap("验证")
            compose.onNodeWithText("手机号已验证").assertExists()
            compose.tap("地图选点")
            // Clicking the centre of the map picks a point, which 确认位置 then confirms.
            compose.onRoot().performTouchInput { click(center) }
            compose.onNodeWithText("确认位置").performClick()
            compose.waitForIdle()
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("已标注：", substring = true))
            compose.tap("提交申请")
            compose.waitUntil(10_000) { ShopStore.state.value.status == ShopStatus.REVIEWING }
        }
        // Read after the scenario has closed.
        val app = backend("GET", "/api/client/applications?phone=$phone").getJSONObject("application")
        assertEquals("reviewing", app.getString("status"))
        assertEquals("东门打印站", app.getString("shopName"))
        assertEquals(0.3, app.getJSONObject("prices").getDouble("a4:bw"), 1e-9)
        assertEquals("东门打印站", ShopStore.state.value.profile.shopName)
        assertTrue(ShopStore.state.value.profile.latitude != null)
    }

    /**
     * The server says trial before login. Refreshing shows 试运行 with 30 days left, and 演示：转正 moves
     * the shop to 正式运营 locally. After the server goes back to reviewing, the demo approve and
     * reset buttons move it to 试运行 and then to 未申请.
     */
    @Test
    fun reviewStatusComesFromTheServerAndDemoActionsMoveIt() {
        val phone = uniquePhone()
        applyOnServer(phone)
        backend("POST", "/api/admin/applications/status", JSONObject().put("phone", phone).put("status", "trial"))
        start().use {
            login(phone)
            compose.tap("刷新审核状态")
            compose.waitUntil(10_000) { compose.onAllNodesWithText("状态：试运行").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("试运行剩余 30 天").assertExists()
            compose.tap("演示：转正")
            compose.onNodeWithText("状态：正式运营").assertExists()

            backend("POST", "/api/admin/applications/status", JSONObject().put("phone", phone).put("status", "reviewing"))
            compose.tap("刷新审核状态")
            compose.waitUntil(10_000) { compose.onAllNodesWithText("演示：审核通过").fetchSemanticsNodes().isNotEmpty() }
            compose.tap("演示：审核通过")
            compose.onNodeWithText("状态：试运行").assertExists()
            compose.tap("演示：重置")
            compose.onNodeWithText("状态：未申请").assertExists()
        }
    }
}

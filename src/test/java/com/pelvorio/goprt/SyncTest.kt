package com.pelvorio.goprt

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import com.pelvorio.goprt.data.LocalPrintStore
import com.pelvorio.goprt.data.ShopProfile
import com.pelvorio.goprt.data.SiteOrderStore
import com.pelvorio.goprt.data.model.JobSecurityType
import com.pelvorio.goprt.data.remote.ApplicationApi
import com.pelvorio.goprt.data.remote.ClientApi
import com.pelvorio.goprt.data.remote.GatewayApi
import com.pelvorio.goprt.data.remote.OrderSync
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15 order sync and J2's online sites, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * This rule launches MainActivity before each test; compose.activity later serves as the
     * Context for file and gateway calls.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun ordersFlowBothWaysAndApprovedSitesShowOnHome() {
        compose.waitUntil(10_000) { OrderSync.online.value }
        // an order created on the server reaches both stores through the stream
        compose.createOrder(JSONObject().put("siteId", OrderSync.SITE_ID)
            .put("printerName", "远端机").put("pages", 2).put("copies", 1).put("amountCents", 40).put("pickupCode", "S-4321")) { created ->
            LocalPrintStore.jobs.value.any { it.id == created } && SiteOrderStore.orders.value.any { it.id == created && it.shortCode == "4321" }
        }
        // a job filed in the app is pushed and comes back under the server's id
        val job = LocalPrintStore.submitJob(LocalPrintStore.nearbyPrinters[0], 1000, 2, 1, "a4", "bw", JobSecurityType.SENSITIVE_MANUAL_TRIGGER)
        // Waits until the job no longer appears under its local id, meaning the push has finished.
        compose.waitUntil(10_000) { LocalPrintStore.jobs.value.none { it.id == job.id } }
        // The local id is gone, so the server copy is found by pickup code; single() fails on none
        // or duplicates.
        val remote = serverOrders().single { it.optString("pickupCode") == job.pickupCode }
        // A SENSITIVE_MANUAL_TRIGGER job is stored on the server as waiting_trigger.
        assertEquals("waiting_trigger", remote.getString("status"))
        assertEquals(40, remote.getInt("amountCents"))
        assertTrue(LocalPrintStore.jobs.value.any { it.id == remote.getString("id") })

        // a site the reviewer approves shows on the home screen with its prices
        val phone = uniquePhone()
        // Files an application as another client. A fresh phone keeps it apart from applications
        // sent earlier in the run.
        backend("POST", "/api/client/applications", JSONObject().put("shopName", "审核通过的小站").put("address", "南门")
            .put("ownerName", "李四").put("idNumber", "110101199001011234").put("phone", phone).put("prices", JSONObject().put("a4:bw", 0.15)))
        // Acts as the reviewer, moving the application to trial.
        backend("POST", "/api/admin/applications/status", JSONObject().put("phone", phone).put("status", "trial"))
        // Reloads the sites directly instead of waiting for the app to do so.
        runBlocking { LocalPrintStore.loadOnlineSites() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("审核通过的小站"))
        // 0.15 is the a4:bw price sent in the application.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("¥0.15/页 起"))
    }

    @Test
    fun cancellingTheStreamEndsItWhileTheServerIsQuiet() = runBlocking {
        val heard = CompletableDeferred<Unit>()
        // The stream runs in its own scope on IO, apart from runBlocking, so cancelling it stops
        // only the stream.
        val stream = CoroutineScope(Dispatchers.IO).launch { ClientApi.stream { _, _ -> heard.complete(Unit) } }
        // Re-announcing the order until heard completes shows the stream is connected before it is
        // cancelled.
        compose.createOrder(JSONObject().put("siteId", OrderSync.SITE_ID).put("pickupCode", "S-5555")) { heard.isCompleted }
        stream.cancel()
        // The server stays quiet after that order, so joining within ten seconds shows that cancel
        // ends a stream that is still waiting.
        withTimeout(10_000) { stream.join() }
    }

    @Test
    fun serverErrorsReachTheCaller() = runBlocking {
        val r = ApplicationApi.submit(ShopProfile(shopName = "缺地址"), 1, 1)
        assertFalse(r.ok)
        // Passing the message as the assertion text shows it on failure.
        assertTrue(r.message, r.message.startsWith("缺少必填项") && "address" in r.message)

        // An unknown phone gives an empty string, unlike the null returned when the server is
        // unreachable.
        assertEquals("", ApplicationApi.status("10000000000"))

        val missing = GatewayApi.download("gj-none")
        assertNull(missing.bytes)
        assertEquals("工单不存在", missing.error)
        val uri = shareFile(compose.activity, "one.pdf", pdf(1))
        // !! makes the test fail if submit returns null.
        val job = GatewayApi.submit(compose.activity, uri, "one.pdf", mapOf("pages_declared" to "1"))!!
        GatewayApi.cancel(job.id)
        assertEquals("工单已取消，文件已删除", GatewayApi.download(job.id).error)

        // the server down: every request goes to a closed port
        val down = listOf("http.proxyHost" to "127.0.0.1", "http.proxyPort" to "9", "http.nonProxyHosts" to "")
        down.forEach { (k, v) -> System.setProperty(k, v) }
        try {
            assertNull(ApplicationApi.status("10000000000"))
        } finally {
            // Cleared in finally so later tests in the same JVM reach the backend again.
            down.forEach { System.clearProperty(it.first) }
        }
    }
}

package com.pelvorio.goprt

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelvorio.goprt.data.AppPrefs
import com.pelvorio.goprt.data.ShopProfile
import com.pelvorio.goprt.data.ShopStore
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Calls the backend stand-in directly, as another client or the platform's reviewer would. */
fun backend(method: String, path: String, body: JSONObject? = null): JSONObject {
    val c = URL("http://127.0.0.1:8787$path").openConnection() as HttpURLConnection
    c.requestMethod = method
    if (body != null) {
        c.doOutput = true
        c.setRequestProperty("content-type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val stream = if (c.responseCode in 200..299) c.inputStream else c.errorStream
    return JSONObject(stream.bufferedReader().readText())
}

/**
 * Creates an order on the server as another client would and waits until [arrived] finds it in the app. The app
 * follows the server's stream a moment after OrderSync goes online, so until then the server announces the order
 * again (a PATCH to the status it has).
 */
fun ComposeTestRule.createOrder(body: JSONObject, arrived: (id: String) -> Boolean): String {
    val order = backend("POST", "/api/client/orders", body).getJSONObject("order")
    val id = order.getString("id")
    waitUntil(10_000) { arrived(id) || backend("PATCH", "/api/client/orders/$id", JSONObject().put("status", order.getString("status"))).let { false } }
    return id
}

fun serverOrders(): List<JSONObject> = backend("GET", "/api/client/orders?actor=user").getJSONArray("items")
    .let { a -> List(a.length()) { a.getJSONObject(it) } }

/** Where the printer stand-in keeps what it receives. */
val spool = File("stubs/spool")

/** The documents that the printer stand-in has finished writing to its spool (not its .part files). */
fun spooled(): Set<String> = spool.list { _, name -> name.endsWith(".bin") }.orEmpty().toSet()

/** A minimal PDF with [pages] page objects. */
fun pdf(pages: Int): ByteArray =
    ("%PDF-1.4\n" + (1..pages).joinToString("") { "$it 0 obj << /Type /Page >> endobj\n" } + "%%EOF\n").toByteArray()

/**
 * Writes [bytes] to a file and returns its file URI, as a picked file. (Robolectric's content
 * providers can't be read off the main thread, where GatewayApi reads the file.)
 */
fun shareFile(activity: Activity, name: String, bytes: ByteArray): Uri =
    Uri.fromFile(File(activity.cacheDir, name).apply { writeBytes(bytes) })

/** Answers the system file picker that the app just opened with [uri]. */
fun answerPicker(activity: Activity, uri: Uri) {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** Clicks the node showing [text], first scrolling the screen's list to it when it lies in the list. */
fun ComposeTestRule.tap(text: String) {
    if (onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() ||
        onAllNodes(hasScrollAction() and hasAnyDescendant(hasText(text))).fetchSemanticsNodes().isNotEmpty()
    ) onNode(hasScrollAction()).performScrollToNode(hasText(text))
    onNodeWithText(text).performClick()
    waitForIdle()
}

/** Replaces the text field labelled [label] with [text]. */
fun ComposeTestRule.type(label: String, text: String) {
    onNode(hasScrollAction()).performScrollToNode(hasSetTextAction() and hasText(label))
    onNode(hasSetTextAction() and hasText(label)).performTextClearance()
    onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
}

/** "切换到站点" on the home screen, then log in with [phone]. */
fun ComposeTestRule.loginSite(phone: String) {
    tap("切换到站点")
    onNode(hasSetTextAction()).performTextClearance()
    onNode(hasSetTextAction()).performTextInput(phone)
    onNodeWithText("登录").performClick()
    waitForIdle()
}

/** Adds a printer from the site page. */
fun ComposeTestRule.addPrinter(name: String, ip: String) {
    type("名称", name)
    type("IP", ip)
    tap("添加打印机")
}

/** An empty shop, saved, and no session: the app starts on the user side. */
fun resetShop() {
    ShopStore.resetForDemo()
    ShopStore.saveProfile(ShopProfile())
    AppPrefs.clearSession()
}

/** A phone number that the backend stand-in has not seen in this run. */
fun uniquePhone(): String = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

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

fun serverOrders(): List<JSONObject> = backend("GET", "/api/client/orders?actor=user").getJSONArray("items")
    .let { a -> List(a.length()) { a.getJSONObject(it) } }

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

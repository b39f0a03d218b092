/*
 * Wraps a JSON HTTP backend for orders. Every call builds its connection through open, which sets
 * the base URL, timeouts and headers, and then runs the blocking I/O on Dispatchers.IO. Replies
 * with status 200 are decoded, and each order object goes through parse into a RemoteOrder. Other
 * statuses yield an empty list, null or false. stream keeps one GET open and passes server-sent
 * order events to a callback until the caller is cancelled or the connection ends.
 */
package com.pelvorio.goprt.data.remote

import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal client for the shared backend, using only platform APIs (HttpURLConnection).
 * Requires INTERNET.
 */
object ClientApi {

    /**
     * Sent as the x-client-key header on every request made through open.
     */
    private const val KEY = "YOUR_CLIENT_KEY"
    /** Set true to talk to the local dev server at [LOCAL_DEV_URL]. */
    private const val USE_LOCAL_DEV = true
    private const val LOCAL_DEV_URL = "http://127.0.0.1:8787"
    private const val PROD_URL = "https://api.example"
    /**
     * Chosen from the compile-time flag on each read, so with USE_LOCAL_DEV true every request
     * goes to the loopback address.
     */
    val baseUrl: String get() = if (USE_LOCAL_DEV) LOCAL_DEV_URL else PROD_URL

    private fun open(path: String, method: String): HttpURLConnection =
        (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds, 2.5 s to connect and 8 s per read; stream
            // overrides the read timeout after opening.
            connectTimeout = 2500
            readTimeout = 8000
            setRequestProperty("x-client-key", KEY)
            setRequestProperty("accept", "application/json")
            // Only requests that carry a body get a content-type header; GET requests go without
            // one.
            if (method != "GET") setRequestProperty("content-type", "application/json")
        }

    suspend fun listOrders(actor: String, siteId: String? = null): List<RemoteOrder> = withContext(Dispatchers.IO) {
        // A given siteId narrows the query. Both values are URL-encoded, so a space or ampersand
        // in them cannot split the query string.
        val path = if (siteId != null) "/api/client/orders?actor=${Uri.encode(actor)}&siteId=${Uri.encode(siteId)}" else "/api/client/orders?actor=${Uri.encode(actor)}"
        val conn = open(path, "GET")
        try {
            // Any status other than 200 gives an empty list, and so does a 200 body without an
            // items array.
            if (conn.responseCode != 200) return@withContext emptyList()
            val arr = JSONObject(conn.inputStream.bufferedReader().readText()).optJSONArray("items") ?: JSONArray()
            List(arr.length()) { i -> parse(arr.getJSONObject(i)) }
        } finally { conn.disconnect() }
    }

    /**
     * Posts body as UTF-8 JSON and decodes the order field of a 200 reply. Any other status, or
     * any exception, including a reply that lacks order, returns null.
     */
    suspend fun createOrder(body: JSONObject): RemoteOrder? = withContext(Dispatchers.IO) {
        val conn = open("/api/client/orders", "POST")
        try {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode == 200) {
                parse(JSONObject(conn.inputStream.bufferedReader().readText()).getJSONObject("order"))
            } else null
        } catch (_: Exception) { null } finally { conn.disconnect() }
    }

    suspend fun patchStatus(id: String, status: String): RemoteOrder? = withContext(Dispatchers.IO) {
        // Uri.encode also encodes slashes, so the id stays a single path segment.
        val conn = open("/api/client/orders/${Uri.encode(id)}", "PATCH")
        try {
            conn.doOutput = true
            // The body carries only the status field, for example {"status":"done"} for status
            // "done".
            conn.outputStream.use { it.write(JSONObject().put("status", status).toString().toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode == 200) {
                parse(JSONObject(conn.inputStream.bufferedReader().readText()).getJSONObject("order"))
            } else null
        } catch (_: Exception) { null } finally { conn.disconnect() }
    }

    /** Long-lived SSE listener; blocks the coroutine and reports order events via [onEvent]. */
    suspend fun stream(onEvent: (action: String, order: RemoteOrder) -> Unit) = withContext(Dispatchers.IO) {
        val conn = open("/api/client/stream", "GET")
        // Zero disables the read timeout, so a quiet stream is not cut off after 8 s.
        conn.readTimeout = 0
        // Cancelling the caller disconnects, which ends a read that waits on a quiet stream.
        val closer = launch { try { awaitCancellation() } finally { conn.disconnect() } }
        try {
            if (conn.responseCode != 200) return@withContext
            // The latest event name persists across lines and is not reset at blank lines, so a
            // data line counts only while the most recent event line named order.
            var event = ""
            BufferedReader(InputStreamReader(conn.inputStream)).use { reader ->
                var line: String? = reader.readLine()
                while (line != null) {
                    // For example, "event: order" leaves event set to order after trimming.
                    if (line.startsWith("event:")) event = line.substringAfter("event:").trim()
                    else if (line.startsWith("data:") && event == "order") {
                        val data = line.substringAfter("data:").trim()
                        // A malformed payload, a missing order field or an exception thrown by
                        // onEvent is swallowed, so one bad event does not end the stream.
                        runCatching {
                            val obj = JSONObject(data)
                            val action = obj.optString("action")
                            val order = parse(obj.getJSONObject("order"))
                            onEvent(action, order)
                        }
                    }
                    line = reader.readLine()
                }
            }
        } catch (_: Exception) {
            // connection ended or failed; return normally
        } finally { closer.cancel(); conn.disconnect() }
    }

    /** Quick reachability probe against the shared backend. */
    suspend fun reachable(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // Any 200 from the order listing counts as reachable; the body is never read.
            val c = open("/api/client/orders?actor=user", "GET")
            val ok = c.responseCode == 200
            c.disconnect()
            ok
        }.onFailure { Log.d("OrderSync", "reachable failed: ${it.javaClass.simpleName}: ${it.message}") }.getOrDefault(false)
    }

    /**
     * Only id is required, and a missing id throws JSONException. Other fields fall back to
     * defaults: pages and copies to 1, mode to immediate, footer to true, status to
     * waiting_pickup, strings to empty and numbers to zero.
     */
    private fun parse(o: JSONObject): RemoteOrder = RemoteOrder(
        id = o.getString("id"),
        siteId = o.optString("siteId"),
        siteName = o.optString("siteName"),
        printerId = o.optString("printerId"),
        printerName = o.optString("printerName"),
        pages = o.optInt("pages", 1),
        copies = o.optInt("copies", 1),
        material = o.optString("material"),
        service = o.optString("service"),
        materialId = o.optString("materialId"),
        serviceId = o.optString("serviceId"),
        amountCents = o.optInt("amountCents"),
        mode = o.optString("mode", "immediate"),
        footer = o.optBoolean("footer", true),
        pickupCode = o.optString("pickupCode"),
        jobId = o.optString("jobId"),
        status = o.optString("status", "waiting_pickup"),
        createdAt = o.optLong("createdAt"),
        updatedAt = o.optLong("updatedAt"),
    )
}

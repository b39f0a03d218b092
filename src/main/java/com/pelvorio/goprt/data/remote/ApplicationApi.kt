/*
 * Wraps four HTTP calls to the server at ClientApi.baseUrl: listing print sites, posting an owner
 * heartbeat, looking up an application's status by phone, and submitting a new application. Each
 * suspend function moves to Dispatchers.IO, opens an HttpURLConnection carrying the x-client-key
 * header, and runs the whole exchange inside runCatching. Network or JSON failures therefore
 * become a fallback value (empty list, false, null or a failed Result) rather than an exception.
 * The calls share only the constant key and can be made in any order.
 */
package com.pelvorio.goprt.data.remote

import com.pelvorio.goprt.data.ShopProfile
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 代印点申请 —— 向监管端提交入网信息。
 * 离线/失败不崩，仅返回失败信息供 UI 提示。
 */
object ApplicationApi {
    /**
     * Sent as the x-client-key header on every request in this object.
     */
    private const val KEY = "YOUR_CLIENT_KEY"

    data class Result(val ok: Boolean, val message: String = "")
    /**
     * printerCount falls back to 1 when the server omits it, and prices keeps only positive
     * entries.
     */
    data class Site(val id: String, val name: String, val address: String, val status: String, val printerCount: Int, val prices: Map<String, Double> = emptyMap())

    /**
     * 拉服务器的代印点列表。
     * 离线/失败返回空列表。
     */
    suspend fun sites(): List<Site> = withContext(Dispatchers.IO) {
        runCatching {
            val c = (URL("${ClientApi.baseUrl}/api/client/sites").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 5000; readTimeout = 10000
                setRequestProperty("x-client-key", KEY)
            }
            // A non-2xx status returns the same empty list as being offline, so callers cannot
            // tell the two apart.
            if (c.responseCode !in 200..299) return@runCatching emptyList()
            val resp = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A missing "items" array gives an empty list, and a body that is not JSON throws
            // inside runCatching, which also ends in an empty list.
            val items = JSONObject(resp).optJSONArray("items") ?: return@runCatching emptyList()
            List(items.length()) { i ->
                val o = items.getJSONObject(i)
                Site(o.optString("id"), o.optString("name"), o.optString("address"), o.optString("status"), o.optInt("printerCount", 1),
                    parsePrices(o.optJSONObject("prices")))
            }
        }.getOrDefault(emptyList())
    }

    /**
     * A null object gives an empty map, and the LinkedHashMap keeps the order in which keys()
     * returns the keys.
     */
    private fun parsePrices(o: JSONObject?): Map<String, Double> {
        if (o == null) return emptyMap()
        val out = LinkedHashMap<String, Double>()
        val it = o.keys()
        // Zero, negative or non-numeric values are dropped, since optDouble turns a non-number
        // into 0.0. For example, {"a4":0.5,"color":0,"x":"abc"} becomes {a4=0.5}.
        while (it.hasNext()) { val k = it.next(); val v = o.optDouble(k, 0.0); if (v > 0) out[k] = v }
        return out
    }

    /** 店主心跳：在线/IP/语言驱动。 */
    suspend fun reportHealth(phone: String, online: Boolean, ip: String, driver: String = "pcl"): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val c = (URL("${ClientApi.baseUrl}/api/client/sites/health").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 5000; readTimeout = 8000; doOutput = true
                setRequestProperty("content-type", "application/json"); setRequestProperty("x-client-key", KEY)
            }
            val body = JSONObject().put("phone", phone).put("online", online).put("ip", ip).put("driver", driver)
            OutputStreamWriter(c.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            // Success depends only on the HTTP status, and the response body is never read.
            c.responseCode in 200..299
        }.getOrDefault(false)
    }

    /** 查店主入网申请状态；"" 表示手机号为空或无记录；null 表示请求失败 */
    suspend fun status(phone: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            // A blank phone returns "" without making a request.
            if (phone.isBlank()) return@runCatching ""
            val c = (URL("${ClientApi.baseUrl}/api/client/applications?phone=${URLEncoder.encode(phone, "UTF-8")}").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 5000; readTimeout = 8000
                setRequestProperty("x-client-key", KEY)
            }
            // null means the request failed, while "" means there is no record, so callers must
            // check these separately.
            if (c.responseCode !in 200..299) return@runCatching null
            val resp = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A missing application object, or one without a status, yields "".
            JSONObject(resp).optJSONObject("application")?.optString("status") ?: ""
        }.getOrNull()
    }

    suspend fun submit(
        profile: ShopProfile,
        printerCount: Int,
        priceCount: Int,
        prices: Map<String, Double> = emptyMap()
    ): Result = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("shopName", profile.shopName.trim())
                .put("address", profile.address.trim())
                .put("ownerName", profile.ownerName.trim())
                .put("idNumber", profile.idNumber.trim())
                .put("phone", profile.phone.trim())
                .put("printerCount", printerCount)
                .put("priceCount", priceCount)
            val priceObj = JSONObject()
            // Prices are sent as given, with no positive-value filter of the kind parsePrices
            // applies.
            for ((k, v) in prices) priceObj.put(k, v)
            body.put("prices", priceObj)

            val conn = (URL("${ClientApi.baseUrl}/api/client/applications").openConnection()
                as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000; readTimeout = 15000
                doOutput = true
                setRequestProperty("content-type", "application/json")
                setRequestProperty("x-client-key", KEY)
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            val code = conn.responseCode
            // errorStream can be null, and orEmpty then leaves resp as "".
            val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code in 200..299) Result(true)
            else {
                // 服务端错误体中的 error.message 透传给用户
                val msg = runCatching { JSONObject(resp).optJSONObject("error")?.optString("message") }
                    .getOrNull().orEmpty().ifBlank { "提交失败（$code）" }
                Result(false, msg)
            }
        }.getOrElse { e ->
            // 把真实异常透传给用户
            Result(false, "连不上服务器：${e.javaClass.simpleName} ${e.message.orEmpty().take(60)}")
        }
    }
}

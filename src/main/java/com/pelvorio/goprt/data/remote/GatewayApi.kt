/*
 * Drives print jobs through an HTTP gateway under ClientApi.baseUrl. submit uploads a file as
 * multipart to create a job, confirmPages and print move it forward, download and testPage fetch
 * raw bytes, and markPrinted, markFailed and cancel report the outcome. Every call runs on
 * Dispatchers.IO, sends the fixed x-client-key header and catches its own exceptions. Calls that
 * return a job give null on any exception or non-2xx reply, while byte fetches return a FileResult
 * carrying a message. submit and post share parse to turn the reply JSON into a GatewayJob.
 */
package com.pelvorio.goprt.data.remote

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 客户端 -> 打印网关（HTTP，同 ClientApi）：上传文件生成工单，确认页数后放行打印，
 * 再取回原件、回报成败。
 */
object GatewayApi {
    /**
     * As a getter, this reads ClientApi.baseUrl on every request rather than once when the object
     * is created.
     */
    private val base get() = "${ClientApi.baseUrl}/api/gateway"
    /** 请求头 x-client-key 的值。 */
    private const val KEY = "goprt-client"
    /** 上传文件大小上限（50 MB）；超过即不发往网关。 */
    private const val MAX_BYTES = 50 * 1024 * 1024

    /**
     * 以 multipart 表单上传文件到 POST /jobs，返回工单；任一步失败或响应非 2xx 返回 null。
     * [fields] 作为普通表单字段随文件一并发送。
     */
    suspend fun submit(
        context: Context,
        uri: Uri,
        fileName: String,
        fields: Map<String, String>,
    ): GatewayJob? = withContext(Dispatchers.IO) {
        // Any exception from reading, encoding, network or JSON becomes null through getOrNull, so
        // callers only ever see a job or null.
        runCatching {
            // 整个文件读入内存后再检查上限
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@runCatching null
            // A file of exactly MAX_BYTES is still sent; only a larger one is refused.
            if (bytes.size > MAX_BYTES) return@runCatching null
            // A UUID with its dashes removed leaves 32 hex characters after the prefix, which
            // makes a clash with bytes inside the file unlikely.
            val boundary = "----goprt" + UUID.randomUUID().toString().replace("-", "")
            val body = ByteArrayOutputStream()
            val out = DataOutputStream(body)
            // Each part is the delimiter line, its header, a blank line, the value and a closing
            // CRLF. writeBytes keeps only the low byte of each char, so ASCII header text goes
            // through it while the value and the file name are encoded as UTF-8.
            fun writeField(name: String, value: String) {
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                out.write(value.toByteArray(Charsets.UTF_8))
                out.writeBytes("\r\n")
            }
            // The text fields are written before the file part, in the map's iteration order.
            fields.forEach { (k, v) -> writeField(k, v) }
            out.writeBytes("--$boundary\r\n")
            out.write("Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n".toByteArray(Charsets.UTF_8))
            out.writeBytes("Content-Type: application/octet-stream\r\n\r\n")
            out.write(bytes)
            // The boundary followed by "--" closes the whole multipart body.
            out.writeBytes("\r\n--$boundary--\r\n")
            out.flush()

            // The 120-second read timeout leaves room for the gateway to take in and process the
            // upload, compared with 60 seconds elsewhere.
            val conn = (URL("$base/jobs").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 5000; readTimeout = 120000; doOutput = true
                setRequestProperty("content-type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("x-client-key", KEY)
            }
            // The full body is built in memory first and then written in one call.
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            val ok = code in 200..299
            // On a non-2xx reply the error body is read but not used, so the result is null. A
            // missing stream also returns null.
            val text = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: return@runCatching null
            if (ok) parse(JSONObject(text)) else null
        }.getOrNull()
    }

    /** 打印网关取文件操作的结果：成功带 [bytes]；失败带 [error]（用于提示）。 */
    data class FileResult(val bytes: ByteArray?, val error: String = "")

    /**
     * The body sent is {"pages": n}, with n as given.
     */
    suspend fun confirmPages(id: String, pages: Int): GatewayJob? =
        post("/jobs/$id/confirm-pages", JSONObject().put("pages", pages))

    suspend fun print(id: String): GatewayJob? = post("/jobs/$id/print", JSONObject())

    /** 从网关取测试页（GET /testpage）。 */
    suspend fun testPage(driver: String, printer: String): FileResult = withContext(Dispatchers.IO) {
        runCatching {
            // Only printer is URL-encoded; driver goes into the query string as it is.
            val conn = (URL("$base/testpage?driver=$driver&printer=" + URLEncoder.encode(printer, "UTF-8"))
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 5000; readTimeout = 60000
                setRequestProperty("x-client-key", KEY)
            }
            // The status code goes into the message, for example "取测试页失败（404）".
            if (conn.responseCode !in 200..299) FileResult(null, "取测试页失败（${conn.responseCode}）")
            else FileResult(conn.inputStream.use { it.readBytes() })
        }.getOrElse { FileResult(null, "连不上打印网关：" + it.message.orEmpty().take(60)) }
    }

    /** 取工单原件字节；失败时带网关返回的 error.message，或带状态码的提示。 */
    suspend fun download(id: String): FileResult = withContext(Dispatchers.IO) {
        runCatching {
            val c = (URL("$base/jobs/$id/file").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 5000; readTimeout = 60000
                setRequestProperty("x-client-key", KEY)
            }
            if (c.responseCode !in 200..299) {
                val err = c.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // For a reply such as {"error":{"message":"expired"}} the message is "expired".
                // Text that isn't JSON, or a message that is missing or blank, falls back to the
                // status-code text.
                val msg = runCatching { JSONObject(err).optJSONObject("error")?.optString("message") }
                    .getOrNull()?.takeIf { it.isNotBlank() } ?: "取文件失败（${c.responseCode}）"
                FileResult(null, msg)
            } else FileResult(c.inputStream.use { it.readBytes() })
        }.getOrElse { FileResult(null, "连不上打印网关：" + it.message.orEmpty().take(60)) }
    }

    /** 回报打印成功及送出的字节数。 */
    suspend fun markPrinted(id: String, bytes: Int): GatewayJob? =
        post("/jobs/$id/printed", JSONObject().put("bytes", bytes))

    /** 回报打印失败及原因。 */
    suspend fun markFailed(id: String, message: String): GatewayJob? =
        post("/jobs/$id/failure", JSONObject().put("message", message))

    /** 取消工单；任何失败都吞掉。 */
    suspend fun cancel(id: String) {
        // post already turns failures into null, so this discards both the job and any error.
        runCatching { post("/jobs/$id/cancel", JSONObject()) }
    }

    /**
     * All JSON calls share this path: a UTF-8 body is POSTed, and a 2xx reply is parsed while
     * anything else gives null.
     */
    private suspend fun post(path: String, body: JSONObject): GatewayJob? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL("$base$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 5000; readTimeout = 60000; doOutput = true
                setRequestProperty("content-type", "application/json")
                setRequestProperty("x-client-key", KEY)
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val ok = code in 200..299
            val text = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: return@runCatching null
            if (ok) parse(JSONObject(text)) else null
        }.getOrNull()
    }

    /**
     * Missing fields default to an empty string, 0 or false. Without an "error" object, both error
     * fields are empty.
     */
    private fun parse(j: JSONObject): GatewayJob {
        val e = j.optJSONObject("error")
        return GatewayJob(
            id = j.optString("id"),
            status = j.optString("status"),
            pagesDeclared = j.optInt("pagesDeclared", 0),
            pagesActual = j.optInt("pagesActual", 0),
            priceCents = j.optInt("priceCents", 0),
            footerApplied = j.optBoolean("footerApplied", false),
            errorCode = e?.optString("code") ?: "",
            errorMessage = e?.optString("message") ?: "",
        )
    }
}

package com.pelvorio.goprt.data.remote

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 最小 IPP/1.1 客户端（RFC 8010 / 8011）：以 Print-Job 把文档 POST 到 http://host:631 + path。
 */
object IppPrinter {

    suspend fun print(host: String, path: String, data: ByteArray, documentFormat: String, port: Int = 631): PrinterDirect.Result =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = ByteArrayOutputStream()
                DataOutputStream(body).apply {
                    writeShort(0x0101)   // version 1.1
                    writeShort(0x0002)   // Print-Job
                    writeInt(1)          // request-id
                    writeByte(0x01)      // operation-attributes-tag
                    attr(0x47, "attributes-charset", "utf-8")
                    attr(0x48, "attributes-natural-language", "zh-cn")
                    attr(0x45, "printer-uri", "ipp://$host:$port$path")
                    attr(0x42, "requesting-user-name", "GoPrt")
                    attr(0x49, "document-format", documentFormat)
                    writeByte(0x03)      // end-of-attributes-tag
                    write(data)
                    flush()
                }
                val conn = (URL("http://$host:$port$path").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 5000; readTimeout = 30000; doOutput = true
                    setRequestProperty("content-type", "application/ipp")
                }
                conn.outputStream.use { it.write(body.toByteArray()) }
                if (conn.responseCode !in 200..299) return@runCatching PrinterDirect.Result(false, "IPP 打印失败（HTTP ${conn.responseCode}）")
                val status = DataInputStream(conn.inputStream).use { it.readShort(); it.readShort().toInt() and 0xFFFF }
                // 0x0000–0x00FF are the successful-ok status codes.
                if (status <= 0x00FF) PrinterDirect.Result(true)
                else PrinterDirect.Result(false, "打印机拒绝（IPP 状态 0x${status.toString(16)}）")
            }.getOrElse { e -> PrinterDirect.Result(false, "IPP 打印失败：${(e.message ?: e.javaClass.simpleName).take(80)}") }
        }

    private fun DataOutputStream.attr(tag: Int, name: String, value: String) {
        val v = value.toByteArray(Charsets.UTF_8)
        writeByte(tag)
        writeShort(name.length); writeBytes(name)
        writeShort(v.size); write(v)
    }
}

/*
 * Sends raw print data to a network printer over a TCP socket and checks whether the printer is
 * reachable. Both probe and send run on the IO dispatcher and open a new socket on each call. Send
 * reports any failure as a Result with a readable reason instead of throwing.
 */
package com.pelvorio.goprt.data.remote

import java.io.DataOutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 直连网络打印机：通过 TCP（默认 9100）直接发送打印数据。
 */
object PrinterDirect {

    /**
     * ok is true only after the bytes are written and flushed, and reason stays empty in that
     * case.
     */
    data class Result(val ok: Boolean, val reason: String = "")

    /** 探活：能否在 timeout 内 TCP 连上 host:port。 */
    suspend fun probe(host: String, port: Int = 9100, timeoutMs: Int = 3000): Boolean =
        withContext(Dispatchers.IO) {
            /**
             * A blank host returns false without attempting a connection.
             */
            if (host.isBlank()) return@withContext false
            runCatching {
                // The socket closes right after connecting, so a refused connection, a timeout or
                // a bad host all give false.
                Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
                true
            }.getOrDefault(false)
        }

    suspend fun send(host: String, port: Int = 9100, bytes: ByteArray, timeoutMs: Int = 8000): Result =
        withContext(Dispatchers.IO) {
            runCatching {
                Socket().use { sock ->
                    sock.connect(InetSocketAddress(host, port), timeoutMs)
                    sock.soTimeout = timeoutMs
                    DataOutputStream(sock.getOutputStream()).use { out ->
                        out.write(bytes)
                        out.flush()
                    }
                }
                Result(true)
            }.getOrElse { e ->
                val reason = when (e) {
                    is SocketTimeoutException ->
                        "连接超时（$host:$port），手机和打印机可能不在同一网络"
                    is ConnectException ->
                        "打印机关闭了 9100 端口或被拒绝（$host:$port）"
                    is NoRouteToHostException, is UnknownHostException ->
                        "到不了 $host，检查手机是否连在打印机所在 Wi-Fi"
                    else -> (e.message ?: e.javaClass.simpleName).take(80)
                }
                // Unmatched errors use the exception message, or the class name if the message is
                // null, cut to 80 characters.
                Result(false, reason)
            }
        }

    /** 按打印方式选直连端口：ipp=631，lpd=515，其余 = 9100。 */
    fun portOf(transport: String): Int = when (transport) {
        "ipp" -> 631
        "lpd" -> 515
        else -> 9100
    }
}

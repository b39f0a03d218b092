/*
 * Sends raw bytes to a printer over LPD on an IO thread, as a receive-job command, then a control
 * file, then a data file. Each step writes its bytes, flushes, and waits for a one-byte
 * acknowledgement before the next step starts. Any exception, including a rejection or a timeout,
 * becomes a failed Result with a short reason.
 */
package com.pelvorio.goprt.data.remote

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 最小 RFC 1179 行打印守护进程（LPD）客户端。
 */
object LpdPrinter {

    data class Result(val ok: Boolean, val reason: String = "")

    suspend fun print(host: String, data: ByteArray, queue: String = "PASSTHRU", port: Int = 515): Result =
        withContext(Dispatchers.IO) {
            runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, port), 5000)
                    // Each read waits at most 30 seconds; the connect before it has a 5-second
                    // limit.
                    socket.soTimeout = 30000
                    val out = DataOutputStream(socket.getOutputStream())
                    val `in` = DataInputStream(socket.getInputStream())

                    // C2 Receive-job
                    out.writeByte(0x02)
                    out.write("$queue\n".toByteArray(Charsets.US_ASCII))
                    out.flush()
                    expectAck(`in`)

                    // 控制文件 cfA + jobNumber + host（C2 + 十进制 size + 空格 + 文件名，内容以 '\0' 结尾）+ ACK
                    val control = buildString {
                        append("H$host\n")
                        append("Proot\n")
                        append("JGoPrt document\n")
                        // The l line asks the daemon to print dfA001 with control characters kept,
                        // and the U line lets it unlink that file afterwards.
                        append("ldfA001$host\n")
                        append("UdfA001$host\n")
                        append("NGoPrt\n")
                    }.toByteArray(Charsets.US_ASCII)
                    out.writeByte(0x02)
                    // The job number is fixed at 001, so every job sends the same control and data
                    // file names for a given host.
                    out.write("${control.size} cfA001$host\n".toByteArray(Charsets.US_ASCII))
                    out.write(control)
                    out.writeByte(0x00)   // 控制文件以 '\0' 结尾
                    out.flush()
                    expectAck(`in`)

                    // 数据文件 dfA001（C3 + 十进制 size + 空格 + 文件名，内容以 '\0' 结尾）+ ACK
                    out.writeByte(0x03)
                    out.write("${data.size} dfA001$host\n".toByteArray(Charsets.US_ASCII))
                    out.write(data)
                    out.writeByte(0x00)   // 数据文件也以 '\0' 结尾
                    out.flush()
                    expectAck(`in`)
                }
                Result(true)
            }.getOrElse { e ->
                Result(false, "LPD 打印失败：${(e.message ?: e.javaClass.simpleName).take(80)}")
            }
        }

    /**
     * 读取 LPD 应答字节：0 视为接受，其余视为打印机拒绝。
     */
    private fun expectAck(`in`: DataInputStream) {
        // readByte throws EOFException if the connection closes before a reply arrives.
        val code = `in`.readByte().toInt()
        if (code != 0) {
            throw IllegalStateException("打印机拒绝（LPD 应答 0x${code.toString(16)}）")
        }
    }
}

/*
 * Polls a network printer over SNMP by hand-encoding GET requests as BER bytes, sending them over
 * UDP and decoding the integer in the reply. queryPrinterStatus runs two queries in sequence, page
 * count and then printer status, each through queryOidAsLong. That method opens its own socket per
 * request, sends the message built by buildSnmpGetRequestPdu and parseOidToBytes, waits up to
 * timeoutMs for one datagram and passes it to parseSnmpIntegerValue. Any network or parse failure
 * becomes null, and queryPrinterStatus turns those nulls into an offline state or default values.
 */
package com.pelvorio.goprt.printer.snmp

import com.pelvorio.goprt.data.model.PrinterState
import com.pelvorio.goprt.data.model.PrinterStatus
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SNMP monitor using raw UDP sockets.
 * Sends SNMP GET requests and parses SNMP GET-RESPONSE PDUs directly.
 */
class SnmpMonitor(
    private val host: String,
    private val port: Int = 161,
    private val community: String = "public",
    private val timeoutMs: Int = 3000
) {
    companion object {
        const val OID_HR_PRINTER_STATUS = "1.3.6.1.2.1.25.3.5.1.1.1"
        const val OID_HR_PRINTER_ERROR = "1.3.6.1.2.1.25.3.5.1.2.1"
        const val OID_PRINTER_PAGE_COUNT = "1.3.6.1.2.1.43.10.2.1.4.1.1"
    }

    /**
     * Both queries run one after the other on the IO dispatcher, so an unreachable host can block
     * for roughly twice timeoutMs.
     */
    suspend fun queryPrinterStatus(): PrinterStatus = withContext(Dispatchers.IO) {
        // A failed page-count query becomes 0, which cannot be told apart from a printer that
        // reports zero pages.
        val pageCount = queryOidAsLong(OID_PRINTER_PAGE_COUNT) ?: 0L
        val printerStatusCode = queryOidAsLong(OID_HR_PRINTER_STATUS)?.toInt()

        // Offline only when both checks fail. If the status query answers but the page count
        // fails, the printer still counts as online with 0 pages.
        if (printerStatusCode == null && pageCount == 0L) {
            return@withContext PrinterStatus(
                state = PrinterState.OFFLINE,
                isOnline = false,
                totalPagesPrinted = 0,
                errorMessage = ""
            )
        }

        // A null status, for example when the status query failed but the page count returned
        // 1200, falls into else and yields IDLE with isOnline true.
        val state = when (printerStatusCode) {
            3 -> PrinterState.IDLE // idle
            4 -> PrinterState.PRINTING // printing
            5 -> PrinterState.PRINTING // warmup
            else -> PrinterState.IDLE
        }

        // errorMessage is omitted here, so the parameter's declared default is used.
        return@withContext PrinterStatus(
            state = state,
            isOnline = true,
            totalPagesPrinted = pageCount
        )
    }

    /**
     * Returns null when send or receive throws, such as on a timeout or an unresolvable host, and
     * also when the parser rejects the reply.
     */
    suspend fun queryOidAsLong(oid: String): Long? = withContext(Dispatchers.IO) {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            // Without this timeout, receive would block forever on a printer that never replies.
            socket.soTimeout = timeoutMs

            val packetData = buildSnmpGetRequestPdu(community, oid)
            val address = InetAddress.getByName(host)
            val requestPacket = DatagramPacket(packetData, packetData.size, address, port)
            
            socket.send(requestPacket)

            val buffer = ByteArray(1024)
            // receive sets responsePacket.length to the bytes actually read, and that length
            // bounds the parser.
            val responsePacket = DatagramPacket(buffer, buffer.size)
            
            // Wait for response
            socket.receive(responsePacket)

            return@withContext parseSnmpIntegerValue(responsePacket.data, responsePacket.length)
        } catch (e: Exception) {
            return@withContext null
        } finally {
            // Runs on both the success and failure paths, so each call releases its socket.
            socket?.close()
        }
    }

    /**
     * Constructs a raw SNMP GET-REQUEST message encoded in ASN.1 BER.
     */
    private fun buildSnmpGetRequestPdu(communityStr: String, oidStr: String): ByteArray {
        val oidBytes = parseOidToBytes(oidStr)
        val communityBytes = communityStr.toByteArray(Charsets.US_ASCII)

        // 1. Build Variable Binding: SEQUENCE { OID, NULL }
        val varBind = ByteArrayOutputStream()
        varBind.write(0x30) // Sequence
        // The extra 4 bytes are the OID tag and length plus the NULL tag and length. An 11-byte
        // OID gives 15.
        val oidValueLen = oidBytes.size + 2 + 2
        varBind.write(oidValueLen) // length
        varBind.write(0x06) // OID tag
        varBind.write(oidBytes.size) // length
        varBind.write(oidBytes)
        varBind.write(0x05) // NULL tag
        varBind.write(0x00) // length of NULL

        // 2. Build VarBindList: SEQUENCE { VarBind }
        val varBindList = ByteArrayOutputStream()
        val varBindBytes = varBind.toByteArray()
        varBindList.write(0x30) // Sequence
        varBindList.write(varBindBytes.size) // length
        varBindList.write(varBindBytes)

        // 3. Build GET-REQUEST PDU: [0] { request-id, error-status, error-index, varbindlist }
        val getRequest = ByteArrayOutputStream()
        val varBindListBytes = varBindList.toByteArray()
        // Each layer is assembled from the inside out, so its content size is known before its
        // length byte is written.
        getRequest.write(0xA0) // Context-specific tag [0] for GET-REQUEST
        // The request-id is always 1, and the parser skips the reply's request-id without
        // comparing it.
        val getRequestContent = ByteArrayOutputStream()
        // Request-id
        getRequestContent.write(byteArrayOf(0x02, 0x01, 0x01))
        // Error-status
        getRequestContent.write(byteArrayOf(0x02, 0x01, 0x00))
        // Error-index
        getRequestContent.write(byteArrayOf(0x02, 0x01, 0x00))
        getRequestContent.write(varBindListBytes)

        val getReqContentBytes = getRequestContent.toByteArray()
        getRequest.write(getReqContentBytes.size) // length
        getRequest.write(getReqContentBytes)

        // 4. Build SNMP Message: SEQUENCE { Version, Community, PDU }
        val message = ByteArrayOutputStream()
        message.write(0x30) // Sequence
        val msgContent = ByteArrayOutputStream()
        // Version
        msgContent.write(byteArrayOf(0x02, 0x01, 0x00))
        // Community: OCTET STRING
        msgContent.write(0x04)
        // The community length is written as a single byte.
        msgContent.write(communityBytes.size)
        msgContent.write(communityBytes)
        // GET-REQUEST
        msgContent.write(getRequest.toByteArray())

        val msgContentBytes = msgContent.toByteArray()
        message.write(msgContentBytes.size)
        message.write(msgContentBytes)

        return message.toByteArray()
    }

    private fun parseOidToBytes(oidStr: String): ByteArray {
        // A non-numeric component throws NumberFormatException here, and queryOidAsLong catches it
        // as null.
        val parts = oidStr.split(".").map { it.toLong() }
        val out = ByteArrayOutputStream()
        if (parts.size >= 2) {
            // BER packs the first two arcs into one byte. For "1.3", 1*40+3 gives 43.
            val first = parts[0] * 40 + parts[1]
            out.write(first.toInt())
        }
        for (i in 2 until parts.size) {
            var value = parts[i]
            // Values of 128 or more are split into 7-bit groups. For 300, the low group is 44
            // (0x2C) and 300 ushr 7 is 2, which becomes 0x82 with the continuation bit.
            if (value < 128) {
                out.write(value.toInt())
            } else {
                val temp = mutableListOf<Byte>()
                temp.add((value and 0x7F).toByte())
                value = value ushr 7
                while (value > 0) {
                    temp.add(((value and 0x7F) or 0x80).toByte())
                    value = value ushr 7
                }
                // The groups were collected low-order first, so reversing puts them in big-endian
                // order. For 300 that gives 0x82 0x2C.
                temp.reverse()
                out.write(temp.toByteArray())
            }
        }
        return out.toByteArray()
    }

    private fun parseSnmpIntegerValue(data: ByteArray, length: Int): Long? {
        // Reads stop at the received length, not at the end of the 1024-byte buffer.
        val input = ByteArrayInputStream(data, 0, length)
        try {
            // Message Sequence
            if (input.read() != 0x30) return null
            readLength(input) // skip msg length

            // Version Integer: tag, length, single value byte
            input.read()
            readLength(input)
            input.read()

            // Community String
            input.read()
            val communityLen = readLength(input)
            // Skips the community by its declared length without checking it against the one that
            // was sent.
            input.skip(communityLen.toLong())

            // PDU Type
            val pduType = input.read()
            if (pduType != 0xA2) return null // GET-RESPONSE
            readLength(input) // skip pdu length

            // Request-ID Integer
            input.read()
            val ridLen = readLength(input)
            input.skip(ridLen.toLong())

            // Error Status Integer: any error means the agent gave no value
            input.read()
            val esLen = readLength(input)
            if ((0 until esLen).any { input.read() != 0 }) return null

            // Error Index Integer
            input.read()
            val eiLen = readLength(input)
            input.skip(eiLen.toLong())

            // VarBindList Sequence
            if (input.read() != 0x30) return null
            readLength(input) // skip total length

            // VarBind Sequence
            if (input.read() != 0x30) return null
            readLength(input) // skip VarBind length

            // OID
            input.read()
            val oidLen = readLength(input)
            // The OID in the reply is skipped without checking that it matches the requested one.
            input.skip(oidLen.toLong())

            // Value
            val type = input.read()
            if (type == 0x05 || type >= 0x80) return null // NULL and no-such-object/instance carry no value
            val valueLen = readLength(input)
            
            // Bytes are combined big-endian. The bytes 0x01 0x2C give 300.
            var value = 0L
            for (i in 0 until valueLen) {
                val b = input.read()
                // On a truncated reply the loop stops early and returns the value built from the
                // bytes read so far.
                if (b == -1) break
                value = (value shl 8) or (b.toLong() and 0xFF)
            }
            return value
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Short-form lengths below 0x80 are the byte itself. The long form 0x82 0x01 0x00 gives two
     * following bytes, so the length is 256.
     */
    private fun readLength(input: ByteArrayInputStream): Int {
        val b1 = input.read()
        if (b1 < 0x80) return b1
        val numBytes = b1 and 0x7F
        var length = 0
        repeat(numBytes) {
            length = (length shl 8) or (input.read() and 0xFF)
        }
        return length
    }
}

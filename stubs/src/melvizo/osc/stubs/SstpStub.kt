package melvizo.osc.stubs

import melvizo.osc.service.MsChapV2
import melvizo.osc.service.SstpVpnService.Companion.CALL_ABORT
import melvizo.osc.service.SstpVpnService.Companion.CALL_CONNECTED
import melvizo.osc.service.SstpVpnService.Companion.CALL_CONNECT_ACK
import melvizo.osc.service.SstpVpnService.Companion.CALL_CONNECT_REQUEST
import melvizo.osc.service.SstpVpnService.Companion.CALL_DISCONNECT
import melvizo.osc.service.SstpVpnService.Companion.CALL_DISCONNECT_ACK
import melvizo.osc.service.SstpVpnService.Companion.CHAP
import melvizo.osc.service.SstpVpnService.Companion.ECHO_REQUEST
import melvizo.osc.service.SstpVpnService.Companion.ECHO_RESPONSE
import melvizo.osc.service.SstpVpnService.Companion.IP
import melvizo.osc.service.SstpVpnService.Companion.IPCP
import melvizo.osc.service.SstpVpnService.Companion.LCP
import melvizo.osc.service.SstpVpnService.Companion.controlPacket
import melvizo.osc.service.SstpVpnService.Companion.encodeOptions
import melvizo.osc.service.SstpVpnService.Companion.options
import melvizo.osc.service.SstpVpnService.Companion.pppPacket
import melvizo.osc.service.SstpVpnService.Companion.readLine
import melvizo.osc.service.SstpVpnService.Companion.readPacket
import melvizo.osc.service.SstpVpnService.Companion.sstpPacket
import melvizo.osc.service.u16
import melvizo.osc.service.u8
import java.io.DataInputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLSocket

/**
 * Stand-in for the SSTP VPN server, which can't be had here: TLS on port 4432 with the stub
 * certificate; MS-CHAPv2 against the login stub's accounts.json, the crypto binding checked,
 * an address and DNS server handed out over IPCP, and every IP packet sent back unchanged.
 */
object SstpStub {
    private val DNS = byteArrayOf(10, 0, 0, 1)
    private var server: ServerSocket? = null
    private val sessions = CopyOnWriteArrayList<Socket>()
    private var nextHost = 2

    @Synchronized
    fun start() {
        if (server != null) return
        // SSTP servers normally listen on TCP 443; this stub uses 4432 because ApiStub's server
        // already holds 443 on this machine.
        val listener = ApiStub.sslContext().serverSocketFactory.createServerSocket(4432)
        server = listener
        Thread {
            try {
                while (true) {
                    val socket = listener.accept()
                    sessions.add(socket)
                    Thread { serve(socket as SSLSocket) }.start()
                }
            } catch (e: IOException) {
                // closed by stop()
            }
        }.start()
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
        dropSessions()
    }

    /** Ends every live session from the server's side, without a word to the client. */
    fun dropSessions() {
        sessions.forEach { it.close() }
        sessions.clear()
    }

    private fun random(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }

    private fun serve(socket: SSLSocket) = try {
        socket.use {
            val input = DataInputStream(socket.inputStream)
            val send = { packet: ByteArray -> synchronized(socket) { socket.outputStream.write(packet) } }
            if (!readLine(input).startsWith("SSTP_DUPLEX_POST /sra_{BA195980-CD49-458b-9E23-C84EE0ADCD75}/ HTTP/1.1")) {
                send("HTTP/1.1 400 Bad Request\r\n\r\n".toByteArray())
                return
            }
            while (readLine(input).isNotEmpty()) { }
            send("HTTP/1.1 200 OK\r\nContent-Length: 18446744073709551615\r\n\r\n".toByteArray())
            val nonce = random(32)
            val challenge = random(16)
            val host = byteArrayOf(10, 0, 0, synchronized(this) { nextHost++ }.toByte())
            var hlak: ByteArray? = null
            while (true) {
                val (control, body) = readPacket(input)
                if (control) when (body.u16(0)) {
                    CALL_CONNECT_REQUEST -> {
                        send(controlPacket(CALL_CONNECT_ACK, 4 to byteArrayOf(0, 0, 0, 2) + nonce))
                        send(pppPacket(LCP, 1, 1, encodeOptions(listOf(
                            1 to byteArrayOf(0x05, 0xDC.toByte()), 3 to byteArrayOf(0xC2.toByte(), 0x23, 0x81.toByte()), 5 to random(4)))))
                    }
                    CALL_CONNECTED -> {
                        val binding = body.copyOfRange(8, 108)
                        val certHash = MessageDigest.getInstance("SHA-256").digest(socket.session.localCertificates[0].encoded)
                        val mac = binding.copyOfRange(68, 100)
                        binding.fill(0, 68, 100)
                        if (hlak == null || !binding.copyOfRange(4, 36).contentEquals(nonce) ||
                            !binding.copyOfRange(36, 68).contentEquals(certHash) ||
                            !MsChapV2.compoundMac(hlak, true, controlPacket(CALL_CONNECTED, 3 to binding)).contentEquals(mac)) {
                            send(controlPacket(CALL_ABORT))
                            return
                        }
                    }
                    CALL_DISCONNECT -> {
                        send(controlPacket(CALL_DISCONNECT_ACK))
                        return
                    }
                    ECHO_REQUEST -> send(controlPacket(ECHO_RESPONSE))
                } else {
                    val code = body.u8(4)
                    val id = body.u8(5)
                    val data = body.copyOfRange(8.coerceAtMost(body.size), body.size)
                    when (body.u16(2)) {
                        LCP -> when (code) {
                            1 -> send(pppPacket(LCP, 2, id, data))
                            2 -> send(pppPacket(CHAP, 1, 1, byteArrayOf(16) + challenge + "stub".toByteArray()))
                            9 -> send(pppPacket(LCP, 10, id, data))
                            5 -> {
                                send(pppPacket(LCP, 6, id, ByteArray(0)))
                                return
                            }
                        }
                        CHAP -> if (code == 2) {
                            val peerChallenge = data.copyOfRange(1, 17)
                            val ntResponse = data.copyOfRange(25, 49)
                            val user = String(data.copyOfRange(50, data.size))
                            val password = ApiStub.read("accounts.json").getAsJsonObject(user)?.get("password")?.asString
                            if (password == null || !MsChapV2.ntResponse(challenge, peerChallenge, user, password).contentEquals(ntResponse)) {
                                send(pppPacket(CHAP, 4, id, "E=691 R=0 V=3 M=Authentication failure".toByteArray()))
                                return
                            }
                            hlak = MsChapV2.clientHlak(password, ntResponse)
                            val success = MsChapV2.authenticatorResponse(password, ntResponse, peerChallenge, challenge, user) + " M=OK"
                            send(pppPacket(CHAP, 3, id, success.toByteArray()))
                            send(pppPacket(IPCP, 1, 1, encodeOptions(listOf(3 to DNS))))
                        }
                        IPCP -> if (code == 1) {
                            val wanted = mapOf(3 to host, 129 to DNS)
                            val nak = options(data).filter { (type, value) -> !value.contentEquals(wanted[type] ?: value) }
                                .map { it.first to wanted.getValue(it.first) }
                            send(pppPacket(IPCP, if (nak.isEmpty()) 2 else 3, id, if (nak.isEmpty()) data else encodeOptions(nak)))
                        }
                        // Every IP packet is sent back to the client unchanged, where an SSTP
                        // server would forward it to the network; the tunnel round-trip test
                        // depends on this.
                        IP -> send(sstpPacket(false, body))
                    }
                }
            }
        }
    } catch (e: IOException) {
        // the client or dropSessions() ended the session
    }
}

/*
 * Runs an SSTP tunnel as a foreground VpnService. A connect action launches run on an IO
 * coroutine, which calls connect for each attempt and applies the reconnection settings. A
 * disconnect action closes the live session. connect works through a fixed order, TCP, TLS, the
 * HTTP request, Call Connect, LCP, MS-CHAPv2, the crypto-bound Call Connected, IPCP and the tun
 * interface, writing each step number to CONNECTION_STEP. A Session holds what its threads share:
 * a receive thread queueing packets, a tun reader sending IP packets, and the frame loop. Closing
 * the session makes every blocking read fail, which is how both stop paths get through.
 */
package melvizo.osc.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.preference.PreferenceManager
import melvizo.osc.R
import melvizo.osc.preference.OscPrefKey
import melvizo.osc.preference.accessor.getBooleanPrefValue
import melvizo.osc.preference.accessor.getIntPrefValue
import melvizo.osc.preference.accessor.getSetPrefValue
import melvizo.osc.preference.accessor.getStringPrefValue
import melvizo.osc.preference.accessor.setBooleanPrefValue
import melvizo.osc.preference.accessor.setIntPrefValue
import melvizo.osc.preference.accessor.setStringPrefValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * SSTP (MS-SSTP) client: PPP over HTTPS with MS-CHAPv2, as a VpnService. ConnectionActivity learns
 * what happens through the default SharedPreferences: CONNECTION_STEP, ROOT_STATE, ERROR_MESSAGE.
 */
class SstpVpnService : VpnService() {
    private lateinit var prefs: SharedPreferences
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null
    /**
     * The live connection. It is volatile because disconnect and onStartCommand read it on the
     * main thread while connect sets it on an IO thread.
     */
    @Volatile private var session: Session? = null
    /**
     * Set before cancelling, so run, which checks it after each attempt and after each wait,
     * returns without touching preferences or stopping the service a second time.
     */
    @Volatile private var userStopped = false

    companion object {
        const val ACTION_VPN_CONNECT = "melvizo.osc.connect"
        const val ACTION_VPN_DISCONNECT = "melvizo.osc.disconnect"
        private const val CHANNEL_ID = "vpn"
        private const val TIMEOUT_SECONDS = 15L
        const val LCP = 0xC021
        const val CHAP = 0xC223
        const val IPCP = 0x8021
        const val IP = 0x0021
        const val CALL_CONNECT_REQUEST = 1
        const val CALL_CONNECT_ACK = 2
        const val CALL_CONNECTED = 4
        const val CALL_ABORT = 5
        const val CALL_DISCONNECT = 6
        const val CALL_DISCONNECT_ACK = 7
        const val ECHO_REQUEST = 8
        const val ECHO_RESPONSE = 9

        /** An SSTP packet: a control packet when [control], else a data packet carrying a PPP frame. */
        fun sstpPacket(control: Boolean, body: ByteArray): ByteArray =
            ByteBuffer.allocate(4 + body.size).put(0x10).put(if (control) 1 else 0)
                .putShort((4 + body.size).toShort()).put(body).array()

        fun controlPacket(type: Int, vararg attributes: Pair<Int, ByteArray>): ByteArray {
            // Body: message type, attribute count, then per attribute a zero byte, its id and its
            // length including the 4-byte attribute header. Example: CALL_CONNECT_REQUEST with 1
            // to 00 01 gives a 10-byte body and a 14-byte packet.
            val body = ByteBuffer.allocate(4 + attributes.sumOf { 4 + it.second.size })
                .putShort(type.toShort()).putShort(attributes.size.toShort())
            for ((id, value) in attributes) body.put(0).put(id.toByte()).putShort((4 + value.size).toShort()).put(value)
            return sstpPacket(true, body.array())
        }

        /** A PPP control packet (LCP, CHAP, IPCP) in an SSTP data packet. */
        fun pppPacket(protocol: Int, code: Int, id: Int, data: ByteArray): ByteArray =
            sstpPacket(false, ByteBuffer.allocate(8 + data.size).put(0xFF.toByte()).put(3).putShort(protocol.toShort())
                .put(code.toByte()).put(id.toByte()).putShort((4 + data.size).toShort()).put(data).array())

        /** Reads one SSTP packet: the header's control flag and what follows the header. */
        fun readPacket(input: DataInputStream): Pair<Boolean, ByteArray> {
            val header = ByteArray(4).also { input.readFully(it) }
            // Example: header 10 01 00 30 is a control packet of length 48, so 44 body bytes
            // follow.
            val length = ((header[2].toInt() and 0x0F) shl 8) or (header[3].toInt() and 0xFF)
            return Pair(header[1].toInt() and 1 == 1, ByteArray(length - 4).also { input.readFully(it) })
        }

        fun readLine(input: DataInputStream): String {
            val line = StringBuilder()
            while (true) {
                val c = input.read()
                // End of stream before a newline means the connection dropped; the receive thread
                // turns this into the end marker.
                if (c < 0) throw IOException("服务器断开连接")
                // Bytes are taken one per char, which is enough for the ASCII status line and
                // headers; the CR of CRLF is trimmed.
                if (c == '\n'.code) return line.toString().trimEnd('\r')
                line.append(c.toChar())
            }
        }

        /** PPP configuration options as (type, value) pairs. */
        fun options(data: ByteArray): List<Pair<Int, ByteArray>> {
            val list = ArrayList<Pair<Int, ByteArray>>()
            var i = 0
            // Each option is a type, a length that includes these two bytes, and a value; a length
            // under 2 stops the walk. Example: 01 04 05 78 05 06 a b c d gives (1, 05 78) and (5,
            // a b c d).
            while (i + 2 <= data.size && data[i + 1] >= 2) {
                list.add(Pair(data[i].toInt() and 0xFF, data.copyOfRange(i + 2, i + (data[i + 1].toInt() and 0xFF))))
                i += data[i + 1].toInt() and 0xFF
            }
            return list
        }

        fun encodeOptions(options: List<Pair<Int, ByteArray>>): ByteArray =
            options.fold(ByteArray(0)) { acc, (type, value) -> acc + byteArrayOf(type.toByte(), (value.size + 2).toByte()) + value }
    }

    /** A received PPP frame, past the address and control bytes. */
    private class Frame(val protocol: Int, val code: Int, val id: Int, val data: ByteArray, val raw: ByteArray)

    /**
     * Thrown for a CHAP Failure, so run can report wrong credentials apart from other errors.
     */
    private class AuthFailure : Exception()

    /** One connection to the server, with what its loops share. */
    private inner class Session {
        /**
         * Created unconnected, so connect can protect it before it dials.
         */
        val tcp = Socket()
        lateinit var ssl: SSLSocket
        lateinit var output: OutputStream
        /**
         * Filled only by the receive thread started in connect. A packet with an empty body marks
         * the end of the connection.
         */
        val inbox = LinkedBlockingQueue<Pair<Boolean, ByteArray>>()
        var tun: ParcelFileDescriptor? = null
        /**
         * One id counter for every PPP request this client starts; pppPacket keeps only its low 8
         * bits.
         */
        var nextId = 1

        /**
         * Locked because the tun reader thread and the frame-reading thread both write packets.
         */
        fun send(packet: ByteArray) = synchronized(this) { output.write(packet); output.flush() }

        fun close() {
            // Closing the TCP socket also breaks the TLS socket on top of it, so the receive
            // thread's read fails and posts the end marker. Errors are ignored because several
            // threads may close the same session.
            try { tcp.close() } catch (e: IOException) { }
            try { tun?.close() } catch (e: IOException) { }
        }

        /** The next packet from the receive loop; an empty one means the connection has ended. */
        fun next(): Pair<Boolean, ByteArray> =
            inbox.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS) ?: throw IOException("服务器无响应")

        /** The next PPP frame; SSTP echo requests and LCP keep-alives are answered on the way. */
        fun nextFrame(): Frame {
            while (true) {
                val (control, body) = next()
                if (body.isEmpty()) throw IOException("服务器断开连接")
                if (control) {
                    when (body.u16(0)) {
                        ECHO_REQUEST -> send(controlPacket(ECHO_RESPONSE))
                        CALL_ABORT, CALL_DISCONNECT -> throw IOException("服务器结束了会话")
                    }
                    continue
                }
                // Body offsets: FF 03 at 0, protocol at 2, code at 4, id at 5, length at 6, data
                // from 8. raw keeps the whole body for IP frames and protocol rejects.
                val frame = Frame(body.u16(2), body.u8(4), body.u8(5), body.copyOfRange(minOf(8, body.size), body.size), body)
                // An LCP Echo-Request (9) gets an Echo-Reply (10) with the same id and data. A
                // Terminate-Request (5) gets a Terminate-Ack (6) and ends the session.
                if (frame.protocol == LCP && frame.code == 9) send(pppPacket(LCP, 10, frame.id, frame.data))
                else if (frame.protocol == LCP && frame.code == 5) { send(pppPacket(LCP, 6, frame.id, ByteArray(0))); throw IOException("服务器结束了会话") }
                else return frame
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Read again on every start command; run and disconnect rely on it being set before they
        // run.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        when (intent?.action) {
            ACTION_VPN_CONNECT -> {
                startForeground()
                userStopped = false
                // A new connect replaces any running attempt: the old job is cancelled and its
                // session closed, which breaks its blocking reads.
                job?.cancel()
                session?.close()
                job = scope.launch { run() }
            }
            ACTION_VPN_DISCONNECT -> disconnect()
        }
        return START_NOT_STICKY
    }

    private fun startForeground() {
        // Notification channels exist only from Android O, so older versions use the builder
        // without a channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("VPN")
            .build()
        startForeground(1, notification)
    }

    /** Connects, and after a drop of a live tunnel connects again while tries are left. */
    private suspend fun run() {
        var retrying = false
        while (true) {
            // A normal return means a tunnel was up and then ended; an exception means the attempt
            // failed before that point.
            val failure = try { connect(); null } catch (e: Exception) { e }
            session?.close()
            if (userStopped) return
            setBooleanPrefValue(false, OscPrefKey.ROOT_STATE, prefs)
            val life = getIntPrefValue(OscPrefKey.RECONNECTION_LIFE, prefs)
            // A dropped tunnel is retried, and a failed attempt is retried only once a retry run
            // has begun. Each try spends one RECONNECTION_LIFE. Example: with life 2 after a drop,
            // two more attempts follow; then any error is stored and the service stops.
            if ((failure == null || retrying) && getBooleanPrefValue(OscPrefKey.RECONNECTION_ENABLED, prefs) && life > 0) {
                setIntPrefValue(life - 1, OscPrefKey.RECONNECTION_LIFE, prefs)
                retrying = true
                delay(getIntPrefValue(OscPrefKey.RECONNECTION_INTERVAL, prefs) * 1000L)
                if (userStopped) return
                continue
            }
            if (failure != null) {
                // Only the last failure is stored; a clean end leaves ERROR_MESSAGE as it was.
                val message = if (failure is AuthFailure) "认证失败: 账号或密码错误" else "连接失败: ${failure.message ?: failure}"
                setStringPrefValue(message, OscPrefKey.ERROR_MESSAGE, prefs)
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
    }

    private fun disconnect() {
        userStopped = true
        // Cancelling alone cannot stop connect, which blocks in plain I/O. Closing the captured
        // session below is what makes those reads fail.
        job?.cancel()
        val current = session
        scope.launch {
            try { current?.send(controlPacket(CALL_DISCONNECT)) } catch (e: Exception) { }
            current?.close()
            setBooleanPrefValue(false, OscPrefKey.ROOT_STATE, prefs)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun step(step: Int) = setIntPrefValue(step, OscPrefKey.CONNECTION_STEP, prefs)

    /** One session: returns when a tunnel that was up ends, throws when it fails before that. */
    private fun connect() {
        val host = getStringPrefValue(OscPrefKey.HOME_HOSTNAME, prefs)
        // SSL_PORT is stored as text. A non-number makes toInt throw, and run reports that as a
        // connection failure.
        val port = getStringPrefValue(OscPrefKey.SSL_PORT, prefs).toInt()
        val username = getStringPrefValue(OscPrefKey.HOME_USERNAME, prefs)
        val password = getStringPrefValue(OscPrefKey.HOME_PASSWORD, prefs)
        // MS-CHAPv2 is the only method implemented, so a protocol set without it ends the attempt
        // at once.
        if ("MSCHAPv2" !in getSetPrefValue(OscPrefKey.PPP_AUTH_PROTOCOLS, prefs)) throw IOException("没有可用的认证协议")
        val s = Session()
        // Published before any I/O, so disconnect can close a session that is still dialing.
        session = s

        step(1)
        // Protecting the socket keeps the tunnel's own traffic outside the VPN it carries.
        protect(s.tcp)
        s.tcp.connect(InetSocketAddress(host, port), TIMEOUT_SECONDS.toInt() * 1000)

        step(2)
        // Layered over the connected TCP socket; with autoClose set, closing the TLS socket also
        // closes the TCP socket.
        s.ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(s.tcp, host, port, true) as SSLSocket
        s.ssl.startHandshake()
        s.output = s.ssl.outputStream
        val input = DataInputStream(s.ssl.inputStream)

        step(3)
        // Receive thread: checks for an HTTP 200 status, skips the headers up to the blank line,
        // then queues packets until a read fails. Any failure, including a non-200 reply, posts
        // the empty end marker.
        Thread {
            try {
                if (!readLine(input).startsWith("HTTP/1.1 200")) throw IOException()
                while (readLine(input).isNotEmpty()) { }
                while (true) s.inbox.put(readPacket(input))
            } catch (e: Exception) {
                s.inbox.put(Pair(false, ByteArray(0)))
            }
        }.start()

        step(4)
        // The HTTP request that opens the SSTP channel, with a fresh correlation id for each
        // attempt.
        s.send(("SSTP_DUPLEX_POST /sra_{BA195980-CD49-458b-9E23-C84EE0ADCD75}/ HTTP/1.1\r\nHost: $host\r\n" +
            "Content-Length: 18446744073709551615\r\nSSTPCORRELATIONID: {${UUID.randomUUID()}}\r\n\r\n").toByteArray())
        // Attribute 1 with value 1 names PPP as the encapsulated protocol.
        s.send(controlPacket(CALL_CONNECT_REQUEST, 1 to byteArrayOf(0, 1)))
        val (control, body) = s.next()
        // The 44-byte Ack body holds a 4-byte message header, a 4-byte attribute header, 3
        // reserved bytes, the hash bitmask at 11 and the 32-byte nonce at 12.
        if (!control || body.size < 44 || body.u16(0) != CALL_CONNECT_ACK) throw IOException("SSTP请求被拒绝")
        // Bit 2 of the bitmask selects SHA-256 for the certificate hash and the MAC; otherwise
        // SHA-1 is used.
        val sha256 = body.u8(11) and 2 != 0
        val nonce = body.copyOfRange(12, 44)

        step(5)
        step(6)
        val mru = negotiateLcp(s)

        step(7)
        val hlak = authenticate(s, username, password)

        step(8)
        // Hash of the server's leaf certificate; a 20-byte SHA-1 is zero-padded to the 32-byte
        // field.
        val certHash = MessageDigest.getInstance(if (sha256) "SHA-256" else "SHA-1")
            .digest(s.ssl.session.peerCertificates[0].encoded).copyOf(32)
        // The crypto binding value is 100 bytes: 3 reserved, the hash protocol at 3 (1 for SHA-1,
        // 2 for SHA-256), the nonce at 4, the certificate hash at 36 and the compound MAC at 68.
        val binding = ByteArray(100).also {
            it[3] = if (sha256) 2 else 1
            nonce.copyInto(it, 4)
            certHash.copyInto(it, 36)
        }
        // controlPacket copies binding, so this packet keeps the zero MAC field that the compound
        // MAC must be computed over, even after the MAC is copied into binding.
        val unsigned = controlPacket(CALL_CONNECTED, 3 to binding)
        MsChapV2.compoundMac(hlak, sha256, unsigned).copyInto(binding, 68)
        s.send(controlPacket(CALL_CONNECTED, 3 to binding))

        step(9)
        val (address, dns) = negotiateIpcp(s)

        step(10)
        val builder = Builder()
            .addAddress(address, 32)
            .addRoute(InetAddress.getByAddress(ByteArray(4)), 0)
            .setMtu(mru)
            .setSession(host)
        if (dns != null) builder.addDnsServer(dns)
        // establish returns null when the app is not prepared for VPN use.
        val tun = builder.establish() ?: throw IOException("无法建立VPN接口")
        s.tun = tun

        step(11)
        Thread {
            // At least 1500 bytes, so a full 1500-byte packet fits even when the MRU is smaller.
            val buffer = ByteArray(mru.coerceAtLeast(1500))
            try {
                FileInputStream(tun.fileDescriptor).use { inbound ->
                    while (true) {
                        val n = inbound.read(buffer)
                        if (n < 0) break
                        // Each outgoing IP packet gets FF 03 00 21 in front: the address and
                        // control bytes, then the IP protocol number.
                        if (n > 0) s.send(sstpPacket(false, byteArrayOf(0xFF.toByte(), 3, 0, IP.toByte()) + buffer.copyOf(n)))
                    }
                }
            } catch (e: Exception) { }
            // Ending the reader closes the session, which in turn ends the frame loop below.
            s.close()
        }.start()

        step(12)
        // Only now is the tunnel reported as up; run sets this back to false when connect returns.
        setBooleanPrefValue(true, OscPrefKey.ROOT_STATE, prefs)
        val outbound = FileOutputStream(tun.fileDescriptor)
        try {
            while (true) {
                val frame = s.nextFrame()
                // raw from offset 4 skips FF 03 and the protocol field, leaving the IP packet.
                // Frames of other protocols are dropped here.
                if (frame.protocol == IP) outbound.write(frame.raw, 4, frame.raw.size - 4)
            }
        } catch (e: IOException) {
            // the tunnel has ended
        }
    }

    /** LCP: our request (MRU, magic number) and the server's, which must ask for MS-CHAPv2. Returns the MRU. */
    private fun negotiateLcp(s: Session): Int {
        // Starts at 1400 and can only shrink to the server's MRU: a server asking 1300 gives 1300,
        // and one asking 1500 leaves 1400.
        var mru = 1400
        val magic = ByteArray(4).also { SecureRandom().nextBytes(it) }
        // Auth-Protocol value: CHAP's protocol number C223 followed by algorithm 81, which is
        // MS-CHAPv2.
        val msChapV2 = byteArrayOf(0xC2.toByte(), 0x23, 0x81.toByte())
        var request = listOf(1 to byteArrayOf((mru shr 8).toByte(), mru.toByte()), 5 to magic)
        var requestId = s.nextId++
        s.send(pppPacket(LCP, 1, requestId, encodeOptions(request)))
        var ours = false
        var theirs = false
        while (!(ours && theirs)) {
            val frame = s.nextFrame()
            if (frame.protocol != LCP) continue
            when (frame.code) {
                1 -> {
                    val options = options(frame.data)
                    // Only MRU (1), Auth-Protocol (3) and Magic-Number (5) are accepted. Rejecting
                    // the rest, such as header compression, keeps frames in the full FF 03 form
                    // that nextFrame parses.
                    val rejected = options.filter { it.first !in listOf(1, 3, 5) }
                    val badAuth = options.filter { it.first == 3 && !it.second.contentEquals(msChapV2) }
                    // Unknown options get a Reject (4); a different auth method gets a Nak (3)
                    // proposing MS-CHAPv2; otherwise the request is acked (2) as sent.
                    if (rejected.isNotEmpty()) s.send(pppPacket(LCP, 4, frame.id, encodeOptions(rejected)))
                    else if (badAuth.isNotEmpty()) s.send(pppPacket(LCP, 3, frame.id, encodeOptions(listOf(3 to msChapV2))))
                    else {
                        options.firstOrNull { it.first == 1 }?.let { mru = minOf(mru, it.second.u16(0)) }
                        s.send(pppPacket(LCP, 2, frame.id, frame.data))
                        theirs = true
                    }
                }
                // Only an Ack carrying the id of the latest request counts.
                2 -> if (frame.id == requestId) ours = true
                3, 4 -> {
                    // Nak or Reject of our options: ask again with none, which takes the defaults
                    request = emptyList()
                    requestId = s.nextId++
                    s.send(pppPacket(LCP, 1, requestId, encodeOptions(request)))
                }
            }
        }
        return mru
    }

    /** MS-CHAPv2 (RFC 2759): answers the challenge, checks the server's authenticator response; returns the HLAK. */
    private fun authenticate(s: Session, username: String, password: String): ByteArray {
        // Fresh random bytes for each attempt, used in the response and again to check the
        // server's reply.
        val peerChallenge = ByteArray(16).also { SecureRandom().nextBytes(it) }
        var ntResponse = ByteArray(0)
        var authChallenge = ByteArray(0)
        while (true) {
            val frame = s.nextFrame()
            if (frame.protocol != CHAP) continue
            when (frame.code) {
                1 -> {
                    // Challenge data is a value-size byte followed by the 16-byte challenge.
                    authChallenge = frame.data.copyOfRange(1, 17)
                    ntResponse = MsChapV2.ntResponse(authChallenge, peerChallenge, username, password)
                    // Value-size 49 counts the peer challenge (16), 8 reserved zeros, the NT
                    // response (24) and a zero flag byte; the username follows as the name.
                    val value = byteArrayOf(49) + peerChallenge + ByteArray(8) + ntResponse + byteArrayOf(0) + username.toByteArray()
                    s.send(pppPacket(CHAP, 2, frame.id, value))
                }
                3 -> {
                    val expected = MsChapV2.authenticatorResponse(password, ntResponse, peerChallenge, authChallenge, username)
                    // A Success that arrives before any Challenge leaves both arrays empty, so
                    // this check fails.
                    if (!String(frame.data).startsWith(expected)) throw IOException("服务器认证响应无效")
                    return MsChapV2.clientHlak(password, ntResponse)
                }
                4 -> throw AuthFailure()
            }
        }
    }

    /** IPCP (RFC 1332, RFC 1877): our address and primary DNS server, taken from the server's Nak. */
    private fun negotiateIpcp(s: Session): Pair<InetAddress, InetAddress?> {
        val zero = ByteArray(4)
        val request = linkedMapOf(3 to zero, 129 to zero)
        var requestId = s.nextId++
        s.send(pppPacket(IPCP, 1, requestId, encodeOptions(request.toList())))
        var ours = false
        var theirs = false
        while (!(ours && theirs)) {
            val frame = s.nextFrame()
            if (frame.protocol == LCP || frame.protocol == CHAP) continue
            if (frame.protocol != IPCP) {
                // LCP Protocol-Reject for what this client does not speak (CCP, IPv6CP, ...)
                s.send(pppPacket(LCP, 8, s.nextId++, frame.raw.copyOfRange(2, frame.raw.size)))
                continue
            }
            when (frame.code) {
                1 -> {
                    // The server may configure only its own IP-Address; every other option is
                    // rejected.
                    val rejected = options(frame.data).filter { it.first != 3 }
                    if (rejected.isEmpty()) { s.send(pppPacket(IPCP, 2, frame.id, frame.data)); theirs = true }
                    else s.send(pppPacket(IPCP, 4, frame.id, encodeOptions(rejected)))
                }
                2 -> if (frame.id == requestId) ours = true
                3, 4 -> {
                    for ((type, value) in options(frame.data)) if (frame.code == 3) request[type] = value else request.remove(type)
                    requestId = s.nextId++
                    s.send(pppPacket(IPCP, 1, requestId, encodeOptions(request.toList())))
                }
            }
        }
        val address = InetAddress.getByAddress(request[3] ?: zero)
        // DNS stays null when the server rejected the option or never replaced the zero.
        val dns = request[129]?.takeIf { !it.contentEquals(zero) }?.let { InetAddress.getByAddress(it) }
        return Pair(address, dns)
    }
}

/**
 * Unsigned byte read; u16 below is a big-endian 16-bit read, so 00 02 gives 2 and C0 21 gives
 * 0xC021.
 */
internal fun ByteArray.u8(i: Int) = this[i].toInt() and 0xFF
internal fun ByteArray.u16(i: Int) = (u8(i) shl 8) or u8(i + 1)

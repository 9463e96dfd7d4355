/*
 * Computes the client side of MS-CHAPv2 and the keys that follow from it: the 24-byte NT response
 * for the CHAP Response, the S= string the server's Success must carry, the 32-byte HLAK, and the
 * compound MAC that signs SSTP's Call Connected message. Everything derives from the password's
 * MD4 hash and the two 16-byte challenges. ntResponse and the later calls must therefore get the
 * same password, username and challenges.
 */
package melvizo.osc.service

import org.bouncycastle.crypto.digests.MD4Digest
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.params.KeyParameter
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** MS-CHAPv2 (RFC 2759), its MPPE master keys (RFC 3079) and SSTP's crypto binding (MS-SSTP). */
object MsChapV2 {
    private val MAGIC1 = "Magic server to client signing constant".toByteArray()
    private val MAGIC2 = "Pad to make it do more than one iteration".toByteArray()
    private val KEY_MAGIC1 = "This is the MPPE Master Key".toByteArray()
    private val KEY_MAGIC2 = "On the client side, this is the send key; on the server side, it is the receive key.".toByteArray()
    private val KEY_MAGIC3 = "On the client side, this is the receive key; on the server side, it is the send key.".toByteArray()
    private val CMK_SEED = "SSTP inner method derived CMK".toByteArray()

    private fun sha1(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-1").apply { parts.forEach { update(it) } }.digest()

    private fun md4(data: ByteArray): ByteArray =
        ByteArray(16).also { MD4Digest().apply { update(data, 0, data.size); doFinal(it, 0) } }

    /**
     * The hash is over the UTF-16LE bytes of the password, so "ab" hashes the four bytes 61 00 62
     * 00.
     */
    fun ntPasswordHash(password: String): ByteArray = md4(password.toByteArray(Charsets.UTF_16LE))

    fun challengeHash(peerChallenge: ByteArray, authChallenge: ByteArray, username: String): ByteArray =
        sha1(peerChallenge, authChallenge, username.toByteArray()).copyOf(8)

    /** DES of the 8-byte challenge under each 7-byte third of the zero-padded password hash. */
    fun ntResponse(authChallenge: ByteArray, peerChallenge: ByteArray, username: String, password: String): ByteArray {
        val challenge = challengeHash(peerChallenge, authChallenge, username)
        // The 16-byte hash plus five zero bytes gives the 21 bytes that split into three 7-byte
        // DES keys.
        val key21 = ntPasswordHash(password).copyOf(21)
        val out = ByteArray(24)
        for (i in 0 until 3) {
            var bits = 0L
            for (j in 0 until 7) bits = (bits shl 8) or (key21[i * 7 + j].toLong() and 0xFF)
            // Spreads 56 key bits over 8 bytes, 7 bits each in the high bits, with the low parity
            // bit left zero. it=0 takes bits 55..49 and it=7 takes bits 6..0.
            val key = ByteArray(8) { ((bits shr (49 - 7 * it)) and 0x7F).toInt().shl(1).toByte() }
            DESEngine().apply { init(true, KeyParameter(key)) }.processBlock(challenge, 0, out, i * 8)
        }
        return out
    }

    fun authenticatorResponse(password: String, ntResponse: ByteArray, peerChallenge: ByteArray,
                              authChallenge: ByteArray, username: String): String {
        val digest = sha1(md4(ntPasswordHash(password)), ntResponse, MAGIC1)
        val hash = sha1(digest, challengeHash(peerChallenge, authChallenge, username), MAGIC2)
        // 40 uppercase hex digits, which authenticate compares as a prefix of the server's Success
        // message.
        return "S=" + hash.joinToString("") { "%02X".format(it) }
    }

    /** The client's HLAK: MasterSendKey | MasterReceiveKey, which is also the server's Receive | Send. */
    fun clientHlak(password: String, ntResponse: ByteArray): ByteArray {
        val masterKey = sha1(md4(ntPasswordHash(password)), ntResponse, KEY_MAGIC1).copyOf(16)
        val pad1 = ByteArray(40)
        val pad2 = ByteArray(40) { 0xF2.toByte() }
        // The same 16-byte master key with two magic strings: the first half is the client's send
        // key, the second its receive key.
        return sha1(masterKey, pad1, KEY_MAGIC2, pad2).copyOf(16) + sha1(masterKey, pad1, KEY_MAGIC3, pad2).copyOf(16)
    }

    /** The Compound MAC over a Call Connected message whose MAC field is still zero. */
    fun compoundMac(hlak: ByteArray, sha256: Boolean, message: ByteArray): ByteArray {
        val algorithm = if (sha256) "HmacSHA256" else "HmacSHA1"
        fun hmac(key: ByteArray, data: ByteArray) = Mac.getInstance(algorithm).run {
            init(SecretKeySpec(key, algorithm)); doFinal(data)
        }
        val length = if (sha256) 32 else 20
        // The seed, then the output length as two little-endian bytes (20 gives 14 00, 32 gives 20
        // 00), then 01.
        val cmk = hmac(hlak, CMK_SEED + byteArrayOf(length.toByte(), 0, 1))
        // For HMAC-SHA1, the 20-byte MAC is zero-padded to fill the 32-byte field.
        return hmac(cmk, message).copyOf(32)
    }
}

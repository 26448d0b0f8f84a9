// Stand-in part: the cryptography and TLV coding inside a physical passport chip / eID card
// (ICAO Doc 9303-11, BSI TR-03110-3), used by the chip stand-in in Chip.kt.
package devices

import org.bouncycastle.crypto.BlockCipher
import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.engines.DESedeEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import java.io.ByteArrayOutputStream

/** A symmetric key set of the chip: 3DES (retail MAC) or AES (CMAC), as ICAO secure messaging and PACE use them. */
class ChipKeys(val aes: Boolean, val enc: ByteArray, val mac: ByteArray) {
    val block get() = if (aes) 16 else 8

    private fun engine(): BlockCipher = if (aes) AESEngine.newInstance() else DESedeEngine()

    fun cbc(encrypt: Boolean, data: ByteArray, iv: ByteArray = ByteArray(block)): ByteArray {
        val c = CBCBlockCipher.newInstance(engine())
        c.init(encrypt, ParametersWithIV(KeyParameter(enc), iv))
        val out = ByteArray(data.size)
        for (i in data.indices step block) c.processBlock(data, i, out, i)
        return out
    }

    /** IV for AES secure messaging: E(K_enc, SSC); zero for 3DES. */
    fun iv(ssc: ByteArray): ByteArray {
        if (!aes) return ByteArray(8)
        val e = AESEngine.newInstance().apply { init(true, KeyParameter(enc)) }
        return ByteArray(16).also { e.processBlock(ssc, 0, it, 0) }
    }

    /** MAC, 8 bytes: CMAC for AES; for 3DES the retail MAC over data already padded to 8 bytes. */
    fun macPadded(data: ByteArray): ByteArray {
        val m = if (aes) CMac(AESEngine.newInstance(), 64) else ISO9797Alg3Mac(DESEngine())
        m.init(KeyParameter(mac))
        m.update(data, 0, data.size)
        return ByteArray(8).also { m.doFinal(it, 0) }
    }

    /** PACE authentication token MAC: CMAC unpadded for AES, retail MAC with padding for 3DES. */
    fun token(data: ByteArray) = macPadded(if (aes) data else pad(data, 8))

    companion object {
        /** ICAO KDF(K, c): SHA-1 for 3DES and AES-128, SHA-256 for AES-192/256. */
        fun kdf(secret: ByteArray, counter: Int, keyLen: Int): ByteArray {
            val d = if (keyLen <= 16) SHA1Digest() else SHA256Digest()
            d.update(secret, 0, secret.size)
            d.update(byteArrayOf(0, 0, 0, counter.toByte()), 0, 4)
            return ByteArray(d.digestSize).also { d.doFinal(it, 0) }.copyOf(keyLen)
        }

        /** Session keys from a shared secret; keyLen 16 with aes=false means 2-key 3DES. */
        fun derive(secret: ByteArray, aes: Boolean, keyLen: Int) =
            ChipKeys(aes, kdf(secret, 1, keyLen), kdf(secret, 2, keyLen))

        fun sha1(data: ByteArray) = SHA1Digest().run { update(data, 0, data.size); ByteArray(20).also { doFinal(it, 0) } }
    }
}

fun pad(data: ByteArray, block: Int): ByteArray {
    val out = data.copyOf((data.size / block + 1) * block)
    out[data.size] = 0x80.toByte()
    return out
}

fun unpad(data: ByteArray): ByteArray {
    var i = data.size - 1
    while (i > 0 && data[i].toInt() == 0) i--
    return data.copyOf(i)
}

/** BER-TLV: tag (1-2 bytes) and definite length. */
fun tlv(tag: Int, vararg parts: ByteArray): ByteArray {
    val v = ByteArrayOutputStream().apply { parts.forEach { write(it) } }.toByteArray()
    val t = if (tag > 0xFF) byteArrayOf((tag shr 8).toByte(), tag.toByte()) else byteArrayOf(tag.toByte())
    val l = when {
        v.size < 0x80 -> byteArrayOf(v.size.toByte())
        v.size < 0x100 -> byteArrayOf(0x81.toByte(), v.size.toByte())
        else -> byteArrayOf(0x82.toByte(), (v.size shr 8).toByte(), v.size.toByte())
    }
    return t + l + v
}

/** Parses consecutive TLVs into tag -> value (the first of each tag). */
fun parseTlvs(data: ByteArray): Map<Int, ByteArray> {
    val out = LinkedHashMap<Int, ByteArray>()
    var i = 0
    while (i < data.size) {
        var tag = data[i++].toInt() and 0xFF
        if (tag and 0x1F == 0x1F) tag = (tag shl 8) or (data[i++].toInt() and 0xFF)
        var len = data[i++].toInt() and 0xFF
        if (len > 0x80) {
            val n = len and 0x7F
            len = 0
            repeat(n) { len = (len shl 8) or (data[i++].toInt() and 0xFF) }
        }
        out.putIfAbsent(tag, data.copyOfRange(i, i + len))
        i += len
    }
    return out
}

package de.zalvenex.eid.card.sm

import de.zalvenex.eid.card.crypto.DESMac3
import de.zalvenex.eid.card.crypto.keygeneration.CipherAlgorithm
import org.bouncycastle.crypto.BlockCipher
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.engines.DESedeEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * Secure messaging keys and the cipher they belong to.
 */
class SMKeys(val algorithm: CipherAlgorithm, val kenc: KeyParameter, val kmac: KeyParameter) {

    private fun engine(): BlockCipher = if (algorithm == CipherAlgorithm.DESede) DESedeEngine() else AESEngine.newInstance()

    /** CBC over whole blocks with K_Enc. */
    fun cbc(encrypt: Boolean, iv: ByteArray, data: ByteArray): ByteArray {
        val cipher = CBCBlockCipher.newInstance(engine())
        cipher.init(encrypt, ParametersWithIV(kenc, iv))
        val out = ByteArray(data.size)
        for (i in data.indices step algorithm.blockSize) cipher.processBlock(data, i, out, i)
        return out
    }

    /** The IV of secure messaging: zero for 3DES, E(K_Enc, SSC) for AES. */
    fun iv(ssc: ByteArray): ByteArray {
        if (algorithm == CipherAlgorithm.DESede) return ByteArray(8)
        val aes = AESEngine.newInstance().apply { init(true, kenc) }
        return ByteArray(16).also { aes.processBlock(ssc, 0, it, 0) }
    }

    /** An 8-byte MAC with K_MAC: retail MAC with padding method 2 (3DES) or CMAC (AES) over the data as given. */
    fun mac(data: ByteArray): ByteArray {
        if (algorithm == CipherAlgorithm.DESede) return DESMac3.mac(kmac, data)
        val cmac = CMac(AESEngine.newInstance(), 64)
        cmac.init(kmac)
        cmac.update(data, 0, data.size)
        return ByteArray(8).also { cmac.doFinal(it, 0) }
    }

    companion object {
        /** ISO/IEC 9797-1 padding method 2 to a whole block. */
        @JvmStatic
        fun pad(data: ByteArray, blockSize: Int): ByteArray {
            val out = data.copyOf((data.size / blockSize + 1) * blockSize)
            out[data.size] = 0x80.toByte()
            return out
        }

        @JvmStatic
        fun unpad(data: ByteArray): ByteArray {
            val i = data.indexOfLast { it != 0.toByte() }
            if (i < 0 || data[i] != 0x80.toByte()) throw IllegalArgumentException("Bad padding")
            return data.copyOf(i)
        }
    }
}

/*
 * Provides 3DES in CBC mode with a zero IV and an ISO/IEC 9797-1 retail MAC. DESCBCCipher must get
 * its key through init before encrypt or decrypt. Each call builds a fresh cipher, so no chaining
 * carries from one call to the next. The static mac also serves callers that only hold key
 * parameters.
 */
package de.zalvenex.eid.card.crypto

import de.zalvenex.eid.card.api.ByteArray
import de.zalvenex.eid.card.api.ImmutableByteArray
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.engines.DESedeEngine
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.ISO7816d4Padding
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * Two-key 3DES in CBC mode, IV zero, no padding (input a multiple of 8 bytes).
 */
class DESCBCCipher {
    private var key: CipherParameters? = null

    fun init(key: CipherParameters) {
        this.key = key
    }

    fun encrypt(data: ByteArray): ByteArray = ImmutableByteArray.of(process(true, data.bytes))

    fun decrypt(data: ByteArray): ByteArray = ImmutableByteArray.of(process(false, data.bytes))

    @Synchronized
    private fun process(encrypt: Boolean, input: kotlin.ByteArray): kotlin.ByteArray {
        val cipher = CBCBlockCipher.newInstance(DESedeEngine())
        // The key check comes first, so an unset key fails before a bad length is reported.
        cipher.init(encrypt, ParametersWithIV(checkNotNull(key) { "Cipher not initialised" }, kotlin.ByteArray(8)))
        // Empty input passes and gives an empty result.
        require(input.size % 8 == 0) { "Input not a multiple of the block size" }
        val out = kotlin.ByteArray(input.size)
        // Each block goes to the same offset in the output, so 16 bytes give two calls, at offsets
        // 0 and 8.
        for (i in input.indices step 8) cipher.processBlock(input, i, out, i)
        return out
    }
}

/**
 * ISO/IEC 9797-1 MAC algorithm 3 (retail MAC) with DES and padding method 2; 8 bytes.
 */
class DESMac3(private val key: CipherParameters) {
    fun generate(data: ByteArray): ByteArray = ImmutableByteArray.of(mac(key, data.bytes))

    companion object {
        @JvmStatic
        fun mac(key: CipherParameters, data: kotlin.ByteArray): kotlin.ByteArray {
            val mac = ISO9797Alg3Mac(DESEngine(), ISO7816d4Padding())
            mac.init(key)
            mac.update(data, 0, data.size)
            // macSize is the DES block size, so the MAC is 8 bytes; doFinal pads with 0x80 and
            // zeros first.
            return kotlin.ByteArray(mac.macSize).also { mac.doFinal(it, 0) }
        }
    }
}

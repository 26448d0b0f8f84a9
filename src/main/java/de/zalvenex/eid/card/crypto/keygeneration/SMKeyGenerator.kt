package de.zalvenex.eid.card.crypto.keygeneration

import de.zalvenex.eid.card.api.ByteArray
import de.zalvenex.eid.card.sm.SMKeys
import org.bouncycastle.crypto.agreement.DHBasicAgreement
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement
import org.bouncycastle.crypto.params.AsymmetricKeyParameter
import org.bouncycastle.crypto.params.DESedeParameters
import org.bouncycastle.crypto.params.DHPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.BigIntegers

/**
 * Derives the secure messaging keys K_Enc and K_MAC from a shared secret (ICAO 9303-11 KDF).
 */
interface SMKeyGenerator {
    fun generate(): SMKeys

    companion object {
        /** KDF(K, c) = H(K || c), c a 32-bit counter; the key is the first bytes of the hash, DES keys with parity. */
        @JvmStatic
        fun kdf(secret: kotlin.ByteArray, counter: Int, algorithm: CipherAlgorithm): KeyParameter {
            val digest = algorithm.kdfDigest()
            val out = kotlin.ByteArray(digest.digestSize)
            digest.update(secret, 0, secret.size)
            digest.update(byteArrayOf(0, 0, 0, counter.toByte()), 0, 4)
            digest.doFinal(out, 0)
            val key = out.copyOf(algorithm.keyLength)
            if (algorithm == CipherAlgorithm.DESede) DESedeParameters.setOddParity(key)
            return KeyParameter(key)
        }

        @JvmStatic
        fun keys(secret: kotlin.ByteArray, algorithm: CipherAlgorithm) =
            SMKeys(algorithm, kdf(secret, 1, algorithm), kdf(secret, 2, algorithm))

        /** The shared secret of a key agreement: the ECDH x-coordinate or the DH value, as long as the field. */
        @JvmStatic
        fun agreement(privateKey: AsymmetricKeyParameter, publicKey: AsymmetricKeyParameter): kotlin.ByteArray =
            when (privateKey) {
                is ECPrivateKeyParameters -> ECDHBasicAgreement().run {
                    init(privateKey)
                    BigIntegers.asUnsignedByteArray(fieldSize, calculateAgreement(publicKey))
                }
                is DHPrivateKeyParameters -> DHBasicAgreement().run {
                    init(privateKey)
                    BigIntegers.asUnsignedByteArray(fieldSize, calculateAgreement(publicKey))
                }
                else -> throw IllegalArgumentException("Unsupported key type")
            }
    }
}

/** 3DES keys, from a BAC key seed or from a Chip Authentication key agreement. */
class SMKeyGenerator3DES(private val secret: kotlin.ByteArray) : SMKeyGenerator {
    constructor(kSeed: ByteArray) : this(kSeed.bytes)
    constructor(privateKey: AsymmetricKeyParameter, publicKey: AsymmetricKeyParameter) :
        this(SMKeyGenerator.agreement(privateKey, publicKey))

    override fun generate() = SMKeyGenerator.keys(secret, CipherAlgorithm.DESede)
}

/** AES keys from a Chip Authentication key agreement. */
class SMKeyGeneratorAES(
    privateKey: AsymmetricKeyParameter,
    publicKey: AsymmetricKeyParameter,
    private val algorithm: CipherAlgorithm,
) : SMKeyGenerator {
    private val secret = SMKeyGenerator.agreement(privateKey, publicKey)

    override fun generate() = SMKeyGenerator.keys(secret, algorithm)
}

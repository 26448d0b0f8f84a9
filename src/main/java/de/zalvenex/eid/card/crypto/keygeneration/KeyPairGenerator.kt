/*
 * Makes a fresh key pair on the same elliptic curve or Diffie-Hellman group as a given public key,
 * so that the pair can agree a secret with that key. Only the domain parameters of the given key
 * are used, never its public value. Any other key type raises IOException.
 */
package de.zalvenex.eid.card.crypto.keygeneration

import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.generators.DHKeyPairGenerator
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.params.AsymmetricKeyParameter
import org.bouncycastle.crypto.params.DHKeyGenerationParameters
import org.bouncycastle.crypto.params.DHPublicKeyParameters
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import java.io.IOException
import java.security.SecureRandom

/**
 * Makes an ephemeral key pair on the domain parameters of the given public key.
 */
class KeyPairGenerator {
    @Throws(IOException::class)
    fun generateKeyPair(publicKey: AsymmetricKeyParameter, secureRandom: SecureRandom): AsymmetricCipherKeyPair =
        when (publicKey) {
            is ECPublicKeyParameters -> ECKeyPairGenerator().run {
                // The curve, base point and order come from the given key.
                init(ECKeyGenerationParameters(publicKey.parameters, secureRandom))
                generateKeyPair()
            }
            is DHPublicKeyParameters -> DHKeyPairGenerator().run {
                // DH takes the random source first, the reverse of the EC order; p, g and q come
                // from the given key.
                init(DHKeyGenerationParameters(secureRandom, publicKey.parameters))
                generateKeyPair()
            }
            else -> throw IOException("Unsupported public key type")
        }
}

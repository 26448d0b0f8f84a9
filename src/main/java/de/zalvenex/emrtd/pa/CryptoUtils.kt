package de.zalvenex.emrtd.pa

import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.crypto.Digest
import org.bouncycastle.crypto.util.DigestFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.DefaultAlgorithmNameFinder

import java.security.Provider
import java.security.cert.X509Certificate

object CryptoUtils {
    /**
     * A new SHA-1 instance on each use, for hashPublicKey and the fallback of
     * getDigestForAlgorithmName, so that no two callers share its state.
     */
    private val sha1Digest: Digest get() = DigestFactory.createSHA1()
    private val BOUNCYCASTLE_PROVIDER: Provider = BouncyCastleProvider()

    fun toX509Certificate(holder: X509CertificateHolder): X509Certificate =
        JcaX509CertificateConverter()
            .setProvider(BOUNCYCASTLE_PROVIDER)
            .getCertificate(holder)

    /**
     * Bouncy Castle's doFinal resets the digest, so an instance can be reused; SHA-256 yields 32
     * bytes.
     */
    fun hashData(digest: Digest, data: ByteArray): ByteArray {
        digest.update(data, 0, data.size)
        val out = ByteArray(digest.digestSize)
        digest.doFinal(out, 0)
        return out
    }

    fun hashPublicKey(publicKey: ByteArray): ByteArray = hashData(sha1Digest, publicKey)

    fun getDigestForAlgorithmName(dgHashAlgorithmIdentifier: AlgorithmIdentifier): Digest {
        val algorithmName = DefaultAlgorithmNameFinder()
            .getAlgorithmName(dgHashAlgorithmIdentifier.algorithm)

        // Any name not listed here, including SHA1 itself, falls back to a SHA-1 digest.
        return when (algorithmName) {
            "SHA224" -> DigestFactory.createSHA224()
            "SHA256" -> DigestFactory.createSHA256()
            "SHA384" -> DigestFactory.createSHA384()
            "SHA512" -> DigestFactory.createSHA512()
            else -> sha1Digest
        }
    }
}

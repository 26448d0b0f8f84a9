package de.zalvenex.eid.card.crypto.keygeneration

import org.bouncycastle.crypto.Digest
import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.digests.SHA256Digest

/**
 * The secure messaging ciphers of BAC, PACE and Chip Authentication, with key length and KDF hash.
 */
enum class CipherAlgorithm(val keyLength: Int, val blockSize: Int) {
    DESede(16, 8),
    AES128(16, 16),
    AES192(24, 16),
    AES256(32, 16);

    fun kdfDigest(): Digest = if (this == AES192 || this == AES256) SHA256Digest() else SHA1Digest()
}

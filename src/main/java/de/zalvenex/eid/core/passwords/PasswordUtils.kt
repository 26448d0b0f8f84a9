/*
 * Turns card passwords into PACE inputs: the byte secret for key derivation, the password
 * reference for MSE:Set AT, and a clear that accepts null. The PACE executor uses all three.
 */
package de.zalvenex.eid.core.passwords

import de.zalvenex.eid.card.pace.InvalidSecretStateException
import de.zalvenex.eid.card.pace.Secret
import de.zalvenex.eid.core.api.passwords.CardAccessNumber
import de.zalvenex.eid.core.api.passwords.MachineReadableZone
import de.zalvenex.eid.core.api.passwords.Password
import de.zalvenex.eid.core.api.passwords.PersonalIdentificationNumber
import org.bouncycastle.crypto.digests.SHA1Digest

object PasswordUtils {
    /**
     * The secret of a password: SHA-1 of the MRZ information for an MRZ, the ASCII characters otherwise.
     */
    @JvmStatic
    @Throws(InvalidSecretStateException::class)
    fun getSecret(password: Password?): Secret {
        // A cleared password is refused, so one wiped after a PACE refusal cannot be used again.
        if (password == null || password.cleared) throw InvalidSecretStateException("No usable password")
        // Each character becomes its low byte, e.g. '1' gives 0x31; characters above 0xFF lose
        // their high bits.
        val ascii = ByteArray(password.value.size) { password.value[it].code.toByte() }
        if (password !is MachineReadableZone) return Secret(ascii)
        val digest = SHA1Digest()
        digest.update(ascii, 0, ascii.size)
        // The ASCII copy is wiped once hashed; the 20-byte SHA-1 digest becomes the secret.
        ascii.fill(0)
        return Secret(ByteArray(digest.digestSize).also { digest.doFinal(it, 0) })
    }

    /** The PACE password reference: 01 MRZ, 02 CAN, 03 PIN. */
    @JvmStatic
    fun paceReference(password: Password): Int = when (password) {
        is MachineReadableZone -> 1
        is CardAccessNumber -> 2
        is PersonalIdentificationNumber -> 3
        else -> throw IllegalArgumentException("No PACE password")
    }

    @JvmStatic
    fun clear(password: Password?) {
        password?.clear()
    }
}

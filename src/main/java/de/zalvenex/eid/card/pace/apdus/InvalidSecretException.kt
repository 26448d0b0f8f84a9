package de.zalvenex.eid.card.pace.apdus

import de.zalvenex.eid.card.StatusWordException

/**
 * The card refused the password (status word 63CX: X tries left; 6300 and others: unknown).
 * triesLeft is -1 when the status word does not tell.
 */
class InvalidSecretException(sw: Int) : StatusWordException(sw) {
    val triesLeft: Int = if (sw and 0xFFF0 == 0x63C0) sw and 0x0F else -1
}

/*
 * Builds GET CHALLENGE for eight bytes. The nonce is returned only after the status check passes,
 * and a reply of any other length raises CardProcessingException.
 */
package de.zalvenex.eid.card.ta.apdus

import de.zalvenex.eid.card.api.ByteArray
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.eid.card.api.CommandAPDU
import de.zalvenex.eid.card.api.ImmutableByteArray

/** GET CHALLENGE for an 8-byte nonce of the chip. */
class GetChallengeBuilder {
    fun build(): CommandAPDU<ByteArray> = CommandAPDU(0x00, 0x84, 0x00, 0x00, kotlin.ByteArray(0), 8) { r ->
        r.check()
        if (r.data.size != 8) throw CardProcessingException("Challenge not 8 bytes")
        ImmutableByteArray.of(r.data)
    }
}

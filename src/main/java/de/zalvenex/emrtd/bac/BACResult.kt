/*
 * Carries BAC's session keys and both nonces, from which BACExecutor builds the SSC.
 */
package de.zalvenex.emrtd.bac

import de.zalvenex.eid.card.sm.SMKeys

data class BACResult(
    val smKeys: SMKeys,
    val rndIC: ByteArray,
    val rndIFD: ByteArray,
)

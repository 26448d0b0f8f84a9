/*
 * Holds the card's encrypted reply and its MAC as two byte arrays.
 */
package de.zalvenex.emrtd.bac

data class ExternalAuthenticateBACResult(
    val eICC: ByteArray,
    val mICC: ByteArray,
)

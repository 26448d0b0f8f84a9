package de.zalvenex.eid.card.api

/**
 * Bytes exchanged with the card API.
 */
interface ByteArray {
    /** A copy of the bytes. */
    val bytes: kotlin.ByteArray
}

/** Bytes that cannot change after creation. */
class ImmutableByteArray private constructor(private val content: kotlin.ByteArray) : ByteArray {
    override val bytes: kotlin.ByteArray get() = content.copyOf()

    companion object {
        @JvmStatic
        fun of(bytes: kotlin.ByteArray) = ImmutableByteArray(bytes.copyOf())
    }
}

package de.zalvenex.eid.card.pace

/**
 * The password value used for key derivation: SHA-1(MRZ information) for the MRZ, the ASCII digits
 * for CAN and PIN.
 */
class Secret(bytes: kotlin.ByteArray) {
    val bytes: kotlin.ByteArray = bytes.copyOf()
}

/** A password that was cleared or is missing was used. */
class InvalidSecretStateException(message: String) : Exception(message)

package de.zalvenex.eid.card.api

import de.zalvenex.eid.card.StatusWordException

/**
 * A command APDU (ISO/IEC 7816-4) whose response is read into R. ne is the expected response length:
 * 0 for none, 256 for "00" (short) or up to 65536 (extended).
 */
class CommandAPDU<R>(
    val cla: Int,
    val ins: Int,
    val p1: Int,
    val p2: Int,
    val data: kotlin.ByteArray,
    val ne: Int,
    private val parser: (ResponseAPDU) -> R,
) {
    @Throws(CardProcessingException::class)
    fun parse(response: ResponseAPDU): R = parser(response)

    fun encode(): kotlin.ByteArray {
        val extended = data.size > 255 || ne > 256
        val out = java.io.ByteArrayOutputStream()
        out.write(byteArrayOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte()))
        if (data.isNotEmpty()) {
            if (extended) out.write(byteArrayOf(0, (data.size shr 8).toByte(), data.size.toByte())) else out.write(data.size)
            out.write(data)
        }
        if (ne > 0) {
            if (extended) {
                if (data.isEmpty()) out.write(0)
                out.write(byteArrayOf((ne shr 8).toByte(), ne.toByte()))
            } else {
                out.write(ne and 0xFF)
            }
        }
        return out.toByteArray()
    }

    companion object {
        /** A command whose response carries nothing but 9000. */
        @JvmStatic
        fun noResponse(cla: Int, ins: Int, p1: Int, p2: Int, data: kotlin.ByteArray): CommandAPDU<Void?> =
            CommandAPDU(cla, ins, p1, p2, data, 0) { it.check(); null }
    }
}

/** A response APDU: data and status word. */
class ResponseAPDU(val data: kotlin.ByteArray, val sw: Int) {
    /** Throws StatusWordException unless the status word is 9000. */
    @Throws(StatusWordException::class)
    fun check(): ResponseAPDU {
        if (sw != 0x9000) throw StatusWordException(sw)
        return this
    }

    companion object {
        @JvmStatic
        fun of(bytes: kotlin.ByteArray): ResponseAPDU {
            if (bytes.size < 2) throw CardProcessingException("Response shorter than a status word")
            val sw = ((bytes[bytes.size - 2].toInt() and 0xFF) shl 8) or (bytes[bytes.size - 1].toInt() and 0xFF)
            return ResponseAPDU(bytes.copyOf(bytes.size - 2), sw)
        }
    }
}

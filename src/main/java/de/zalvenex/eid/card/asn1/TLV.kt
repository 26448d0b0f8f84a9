/*
 * Builds and parses ISO/IEC 7816-4 BER-TLV objects. encode writes tag, length and value, and
 * header decodes one tag and length at an offset. parseAll walks consecutive objects with header,
 * copying each value and its full encoding.
 */
package de.zalvenex.eid.card.asn1

import de.zalvenex.eid.card.api.CardProcessingException

/**
 * A BER-TLV data object of ISO/IEC 7816-4 (tags of one or two bytes).
 */
class TLV(val tag: Int, val value: ByteArray, val encoded: ByteArray) {
    companion object {
        @JvmStatic
        fun encode(tag: Int, value: ByteArray): ByteArray {
            val t = if (tag > 0xFF) byteArrayOf((tag shr 8).toByte(), tag.toByte()) else byteArrayOf(tag.toByte())
            val n = value.size
            // Length in shortest form: 100 gives 64, 200 gives 81 C8, and 300 gives 82 01 2C.
            val l = when {
                n < 0x80 -> byteArrayOf(n.toByte())
                n <= 0xFF -> byteArrayOf(0x81.toByte(), n.toByte())
                else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
            }
            return t + l + value
        }

        /**
         * Reads the header at offset: returns (tag, header length, value length).
         */
        @JvmStatic
        fun header(data: ByteArray, offset: Int): Triple<Int, Int, Int> {
            try {
                var i = offset
                var tag = data[i++].toInt() and 0xFF
                // Low five bits all set means a second tag byte follows, as in 5F 1F giving
                // 0x5F1F.
                if (tag and 0x1F == 0x1F) tag = (tag shl 8) or (data[i++].toInt() and 0xFF)
                var len = data[i++].toInt() and 0xFF
                // Long form: 82 01 2C reads two length bytes, giving 300.
                if (len > 0x80) {
                    val n = len and 0x7F
                    if (n > 3) throw CardProcessingException("Length field too long")
                    len = 0
                    repeat(n) { len = (len shl 8) or (data[i++].toInt() and 0xFF) }
                } else if (len == 0x80) {
                    throw CardProcessingException("Indefinite length")
                }
                // Header length counts tag and length bytes, e.g. 4 for 53 82 01 2C.
                return Triple(tag, i - offset, len)
            } catch (e: IndexOutOfBoundsException) {
                throw CardProcessingException("Truncated TLV", e)
            }
        }

        @JvmStatic
        fun parseAll(data: ByteArray): List<TLV> {
            val out = mutableListOf<TLV>()
            var i = 0
            while (i < data.size) {
                val (tag, h, len) = header(data, i)
                // A value reaching past the buffer is rejected rather than copied short.
                if (i + h + len > data.size) throw CardProcessingException("Truncated TLV")
                out += TLV(tag, data.copyOfRange(i + h, i + h + len), data.copyOfRange(i, i + h + len))
                i += h + len
            }
            return out
        }
    }
}

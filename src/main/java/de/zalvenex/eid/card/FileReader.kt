package de.zalvenex.eid.card

import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.eid.card.api.CommandAPDU
import de.zalvenex.eid.card.api.ResponseAPDU
import de.zalvenex.eid.card.asn1.TLV
import java.io.ByteArrayOutputStream

/**
 * Reads an elementary file by short file identifier (READ BINARY, ISO/IEC 7816-4): the first bytes
 * select the file and give its TLV length, the rest is read in chunks that fit a short
 * secure messaging response; offsets from 0x8000 on use the odd INS B1 with the offset in DO54.
 */
class FileReader(private val card: Card) {

    fun interface DataHandler<T> {
        @Throws(CardProcessingException::class)
        fun handle(data: ByteArray): T
    }

    @Throws(CardProcessingException::class)
    fun <T> read(sfi: Byte, handler: DataHandler<T>): T {
        val first = card.transceive(readBinary(0x80 or sfi.toInt(), 0, HEADER_LENGTH))
        val (_, headerLength, valueLength) = TLV.header(first, 0)
        val total = headerLength + valueLength
        val out = ByteArrayOutputStream(total)
        out.write(first, 0, minOf(first.size, total))
        while (out.size() < total) {
            val offset = out.size()
            val chunk = if (offset < 0x8000) {
                card.transceive(readBinary(offset shr 8, offset and 0xFF, minOf(MAX_CHUNK, total - offset)))
            } else {
                card.transceive(readBinaryOdd(offset, minOf(MAX_CHUNK - 4, total - offset)))
            }
            if (chunk.isEmpty()) throw CardProcessingException("READ BINARY returned no data at offset $offset")
            out.write(chunk, 0, minOf(chunk.size, total - offset))
        }
        return handler.handle(out.toByteArray())
    }

    companion object {
        private const val HEADER_LENGTH = 8
        private const val MAX_CHUNK = 0xDF

        /** READ BINARY; "end of file reached" (6282) still gives the bytes read. */
        private fun readBinary(p1: Int, p2: Int, ne: Int) =
            CommandAPDU(0x00, 0xB0, p1, p2, ByteArray(0), ne) { r -> ok(r).data }

        private fun readBinaryOdd(offset: Int, ne: Int): CommandAPDU<ByteArray> {
            val off = byteArrayOf((offset shr 16).toByte(), (offset shr 8).toByte(), offset.toByte()).dropWhile { it == 0.toByte() }
            return CommandAPDU(0x00, 0xB1, 0x00, 0x00, TLV.encode(0x54, off.toByteArray()), ne + 4) { r ->
                val tlv = TLV.parseAll(ok(r).data).firstOrNull { it.tag == 0x53 } ?: throw CardProcessingException("No DO53 in response")
                tlv.value
            }
        }

        private fun ok(r: ResponseAPDU) = if (r.sw == 0x6282) r else r.check()
    }
}

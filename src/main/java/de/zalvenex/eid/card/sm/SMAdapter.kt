/*
 * Wraps a Card so that every command goes out under secure messaging and every reply is checked
 * before it is decrypted. transmit encrypts the command data into DO85 or DO87, adds the expected
 * length as DO97 and MACs these with the counter and padded header into DO8E. The reply's DO8E is
 * then verified over the counter, the data object and DO99. The counter is shared state that steps
 * once per command and once per reply, and synchronized transmit keeps those steps in order.
 */
package de.zalvenex.eid.card.sm

import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.eid.card.api.CommandAPDU
import de.zalvenex.eid.card.api.ResponseAPDU
import de.zalvenex.eid.card.crypto.keygeneration.CipherAlgorithm
import de.zalvenex.eid.card.asn1.TLV
import org.bouncycastle.util.BigIntegers
import java.math.BigInteger
import de.zalvenex.eid.card.api.ByteArray as CardBytes

/**
 * ICAO 9303-11 secure messaging over the plain card. The send sequence counter is taken as a number
 * (any length given, none = 0) and used at the block length of the cipher; it is incremented before
 * each command and each response.
 */
class SMAdapter @JvmOverloads constructor(val card: Card, private val keys: SMKeys, ssc: CardBytes? = null) : Card {
    private val blockSize = keys.algorithm.blockSize
    /**
     * The counter is read unsigned from bytes of any length, so 00 00 00 01 gives 1.
     */
    private var ssc: BigInteger = ssc?.let { BigInteger(1, it.bytes) } ?: BigInteger.ZERO

    private fun nextSsc(): ByteArray {
        ssc = ssc.add(BigInteger.ONE)
        // The counter is left-padded with zeros to the block size, so with AES the value 1 becomes
        // 15 zero bytes followed by 01.
        return BigIntegers.asUnsignedByteArray(blockSize, ssc)
    }

    @Synchronized
    override fun transmit(command: CommandAPDU<*>): ResponseAPDU {
        // An odd INS puts the cryptogram in DO85 with no indicator byte. An even INS uses DO87,
        // whose value starts with padding indicator 01.
        val odd = command.ins and 1 == 1
        val header = byteArrayOf((command.cla or 0x0C).toByte(), command.ins.toByte(), command.p1.toByte(), command.p2.toByte())
        var counter = nextSsc()
        var do87 = ByteArray(0)
        if (command.data.isNotEmpty()) {
            val crypt = keys.cbc(true, keys.iv(counter), SMKeys.pad(command.data, blockSize))
            do87 = if (odd) TLV.encode(0x85, crypt) else TLV.encode(0x87, byteArrayOf(1) + crypt)
        }
        val do97 = when {
            // Ne 0 sends no DO97. Up to 256 takes one byte, so 256 becomes 00. Larger values take
            // two bytes, so 65536 becomes 00 00.
            command.ne == 0 -> ByteArray(0)
            command.ne <= 256 -> TLV.encode(0x97, byteArrayOf(command.ne.toByte()))
            else -> TLV.encode(0x97, byteArrayOf((command.ne shr 8).toByte(), command.ne.toByte()))
        }
        // The CLA in this header already carries 0x0C, so the MAC covers the header exactly as it
        // is sent.
        val n = counter + SMKeys.pad(header, blockSize) + do87 + do97
        val body = do87 + do97 + TLV.encode(0x8E, keys.mac(macInput(n)))
        // A body over 255 bytes or an Ne above 256 needs extended length. Le 65536 then lets the
        // protected reply grow past 256 bytes.
        val extended = body.size > 255 || command.ne > 256
        val response = card.transmit(CommandAPDU(header[0].toInt() and 0xFF, command.ins, command.p1, command.p2, body, if (extended) 65536 else 256) { it })

        counter = nextSsc()
        // A chip that finds an error in the secure messaging answers with a plain status word (6987, 6988).
        if (response.data.isEmpty()) {
            // A plain 9000 with no objects would skip the MAC check, so it is refused. Other plain
            // status words pass through with empty data.
            if (response.sw == 0x9000) throw CardProcessingException("SM response not protected")
            return ResponseAPDU(ByteArray(0), response.sw)
        }
        val objects = TLV.parseAll(response.data)
        val data = objects.firstOrNull { it.tag == 0x87 || it.tag == 0x85 }
        val do99 = objects.firstOrNull { it.tag == 0x99 } ?: throw CardProcessingException("SM response without DO99")
        val mac = objects.firstOrNull { it.tag == 0x8E } ?: throw CardProcessingException("SM response without DO8E")
        // The MAC covers the second counter value, then the data object and DO99 with their tags
        // and lengths, in that order.
        val covered = counter + (data?.encoded ?: ByteArray(0)) + do99.encoded
        if (!keys.mac(macInput(covered)).contentEquals(mac.value)) throw CardProcessingException("SM response MAC mismatch")
        var plain = ByteArray(0)
        if (data != null) {
            // DO87 drops its first byte, the padding indicator; all of DO85 is cryptogram.
            val crypt = if (data.tag == 0x87) data.value.copyOfRange(1, data.value.size) else data.value
            if (crypt.isEmpty() || crypt.size % blockSize != 0) throw CardProcessingException("SM response cryptogram malformed")
            plain = try {
                SMKeys.unpad(keys.cbc(false, keys.iv(counter), crypt))
            } catch (e: IllegalArgumentException) {
                throw CardProcessingException("SM response padding wrong", e)
            }
        }
        if (do99.value.size != 2) throw CardProcessingException("SM response DO99 malformed")
        // The DO99 bytes 90 00 give status word 0x9000.
        return ResponseAPDU(plain, ((do99.value[0].toInt() and 0xFF) shl 8) or (do99.value[1].toInt() and 0xFF))
    }

    /** The data a MAC is computed over: 3DES pads in its MAC; CMAC is computed over the padded data. */
    private fun macInput(data: ByteArray) = if (keys.algorithm == CipherAlgorithm.DESede) data else SMKeys.pad(data, blockSize)

    override val isConnected: Boolean get() = card.isConnected
    override val isExtendedLengthSupported: Boolean get() = card.isExtendedLengthSupported
}

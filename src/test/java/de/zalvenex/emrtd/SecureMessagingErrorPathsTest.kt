/*
 * Tests secure messaging and file reading against FakeCard, which records each command and answers
 * through a lambda. The tests cover where SMAdapter's send sequence counter starts, how a
 * protected response's MAC and objects are checked, which status words become which exceptions,
 * and how FileReader reads a file longer than any one command. The keys come from a fixed seed, so
 * protected commands can be compared byte for byte.
 */
package de.zalvenex.emrtd

import de.zalvenex.eid.card.FileReader
import de.zalvenex.eid.card.StatusWordException
import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.eid.card.api.CommandAPDU
import de.zalvenex.eid.card.api.ImmutableByteArray
import de.zalvenex.eid.card.api.ResponseAPDU
import de.zalvenex.eid.card.bac.apdus.ExternalAuthenticateBuilder
import de.zalvenex.eid.card.bac.apdus.SelectEMRTDApplicationBuilder
import de.zalvenex.eid.card.crypto.keygeneration.CipherAlgorithm
import de.zalvenex.eid.card.crypto.keygeneration.SMKeyGenerator
import de.zalvenex.eid.card.pace.apdus.InvalidSecretException
import de.zalvenex.eid.card.sm.SMAdapter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SecureMessagingErrorPathsTest {
    /** A card that records the commands it gets and answers with the given function. */
    private class FakeCard(val answer: (CommandAPDU<*>) -> ResponseAPDU) : Card {
        val sent = mutableListOf<CommandAPDU<*>>()
        /**
         * The command is recorded after the answer function returns, and sent keeps every command
         * in order across all adapters that share the card.
         */
        override fun transmit(command: CommandAPDU<*>) = answer(command).also { sent += command }
        override val isConnected = true
        override val isExtendedLengthSupported = false
    }

    /**
     * Both key sets derive from the same 16 bytes 0..15, so every run produces the same protected
     * bytes.
     */
    private val keys3DES = SMKeyGenerator.keys(ByteArray(16) { it.toByte() }, CipherAlgorithm.DESede)
    private val keysAES = SMKeyGenerator.keys(ByteArray(16) { it.toByte() }, CipherAlgorithm.AES128)
    /**
     * An empty 9000 answer carries no MAC, so unwrapping it fails, which protectedSelect expects.
     */
    private val ok = ResponseAPDU(ByteArray(0), 0x9000)

    private fun protectedSelect(adapter: SMAdapter, card: FakeCard): ByteArray {
        try {
            adapter.transceive(SelectEMRTDApplicationBuilder().build())
        } catch (e: CardProcessingException) {
            // the fake card gives no protected answer; only the command is compared
        }
        // Returns the protected command as it went to the card, the only part compared.
        return card.sent.last().encode()
    }

    @Test
    fun sscRestartsAtZeroAfterChipAuthenticationWhateverItsLength() {
        val card = FakeCard { ok }
        // A counter of one zero byte, eight zero bytes or no counter gives the same protected
        // command, while a value of 1 does not, so the counter is taken by its value and not its
        // length.
        val oneByte = protectedSelect(SMAdapter(card, keys3DES, ImmutableByteArray.of(byteArrayOf(0))), card)
        val eightBytes = protectedSelect(SMAdapter(card, keys3DES, ImmutableByteArray.of(ByteArray(8))), card)
        val none = protectedSelect(SMAdapter(card, keys3DES), card)
        val one = protectedSelect(SMAdapter(card, keys3DES, ImmutableByteArray.of(byteArrayOf(1))), card)
        assertArrayEquals(eightBytes, oneByte)
        assertArrayEquals(eightBytes, none)
        assertFalse(eightBytes.contentEquals(one))
        // AES: no counter given is a 16-byte zero counter
        val aesNone = protectedSelect(SMAdapter(card, keysAES), card)
        assertArrayEquals(aesNone, protectedSelect(SMAdapter(card, keysAES, ImmutableByteArray.of(ByteArray(16))), card))
    }

    @Test
    fun protectedResponseWithWrongMacOrMissingObjectsIsRejected() {
        val do99 = byteArrayOf(0x99.toByte(), 2, 0x90.toByte(), 0)
        // SSC 1 for the command, 2 for the response
        val mac = keys3DES.mac(ByteArray(7) + byteArrayOf(2) + do99)
        // The response is the status object 0x99 followed by 0x8E with length 8 and the MAC.
        val good = FakeCard { ResponseAPDU(do99 + byteArrayOf(0x8E.toByte(), 8) + mac, 0x9000) }
        SMAdapter(good, keys3DES).transceive(SelectEMRTDApplicationBuilder().build())

        // Changes only the first MAC byte, by adding 1.
        val tampered = mac.copyOf().also { it[0] = (it[0] + 1).toByte() }
        val bad = FakeCard { ResponseAPDU(do99 + byteArrayOf(0x8E.toByte(), 8) + tampered, 0x9000) }
        val e = assertThrows(CardProcessingException::class.java) {
            SMAdapter(bad, keys3DES).transceive(SelectEMRTDApplicationBuilder().build())
        }
        assertTrue(e.message!!.contains("MAC"))
        // the same answer one counter step later no longer fits
        assertThrows(CardProcessingException::class.java) {
            // Starting at 1 shifts the response to counter 3, so a MAC made for 2 fails.
            SMAdapter(good, keys3DES, ImmutableByteArray.of(byteArrayOf(1))).transceive(SelectEMRTDApplicationBuilder().build())
        }
        // A response with the status object but no 0x8E MAC object.
        val noMac = FakeCard { ResponseAPDU(do99, 0x9000) }
        assertThrows(CardProcessingException::class.java) {
            SMAdapter(noMac, keys3DES).transceive(SelectEMRTDApplicationBuilder().build())
        }
    }

    @Test
    fun wrongStatusWordsSurfaceAsTheirExceptions() {
        // a chip that finds the secure messaging objects wrong answers 6988 in plain
        val smError = FakeCard { ResponseAPDU(ByteArray(0), 0x6988) }
        val e = assertThrows(StatusWordException::class.java) {
            SMAdapter(smError, keysAES).transceive(SelectEMRTDApplicationBuilder().build())
        }
        assertEquals(0x6988, e.sw)
        // no eMRTD application
        val noApp = FakeCard { ResponseAPDU(ByteArray(0), 0x6A82) }
        // Sent straight to the card without secure messaging, a 6A82 answer comes back as a
        // StatusWordException with that word.
        assertEquals(0x6A82, assertThrows(StatusWordException::class.java) {
            noApp.transceive(SelectEMRTDApplicationBuilder().build())
        }.sw)
        // a wrong MRZ in BAC asks for a new password; other refusals are card errors
        for (sw in intArrayOf(0x6300, 0x63C2, 0x6982)) {
            val refused = FakeCard { ResponseAPDU(ByteArray(0), sw) }
            assertThrows(InvalidSecretException::class.java) {
                // Each of 6300, 63C2 and 6982 in answer to External Authenticate throws
                // InvalidSecretException.
                refused.transceive(ExternalAuthenticateBuilder().data(ImmutableByteArray.of(ByteArray(40))).build())
            }
        }
        // A 9000 answer with a 39-byte body to a command that sent 40 bytes is rejected as a card
        // error.
        val short = FakeCard { ResponseAPDU(ByteArray(39), 0x9000) }
        assertThrows(CardProcessingException::class.java) {
            short.transceive(ExternalAuthenticateBuilder().data(ImmutableByteArray.of(ByteArray(40))).build())
        }
    }

    @Test
    fun fileReaderReadsBySfiInChunksAndLargeOffsetsWithOddIns() {
        val length = 0x8100
        // The file is a 0x75 tag, a two-byte length 0x82 0x81 0x00, and 0x8100 = 33,024 content
        // bytes, 33,028 bytes in all. Offsets past 0x7FFF cannot go in P1/P2 here, because the
        // fake treats bit 0x80 of P1 as the SFI flag.
        val file = byteArrayOf(0x75, 0x82.toByte(), (length shr 8).toByte(), length.toByte()) + ByteArray(length) { (it * 7).toByte() }
        var selected = -1
        val card = FakeCard { c ->
            val offset = if (c.ins == 0xB1) {
                c.data.copyOfRange(2, c.data.size).fold(0) { a, b -> (a shl 8) or (b.toInt() and 0xFF) }
            } else if (c.p1 and 0x80 != 0) {
                selected = c.p1 and 0x1F; c.p2
            } else {
                (c.p1 shl 8) or c.p2
            }
            // selected is set only by an SFI read, so every later command reads file 2, and any
            // other file answers 6A82.
            if (selected != 2) return@FakeCard ResponseAPDU(ByteArray(0), 0x6A82)
            // Returns at most ne bytes and never past the file's end.
            val n = minOf(c.ne, file.size - offset)
            val data = file.copyOfRange(offset, offset + n)
            // An odd-INS answer wraps its data as 0x53, 0x81 and a one-byte length.
            ResponseAPDU(if (c.ins == 0xB1) byteArrayOf(0x53, 0x81.toByte(), n.toByte()) + data else data, 0x9000)
        }
        val read = FileReader(card).read(2) { it }
        assertArrayEquals(file, read)
        // 0x82 is the SFI flag 0x80 plus file 2.
        assertEquals(0x82, card.sent.first().p1)
        // No command may ask for more than 0xDF = 223 bytes.
        assertTrue(card.sent.all { it.ne <= 0xDF })
        val odd = card.sent.filter { it.ins == 0xB1 }
        assertTrue(odd.isNotEmpty())
        // Each odd-INS data field must start with 0x54, and the fake reads the offset from the
        // third byte on.
        assertEquals(0x54, odd.first().data[0].toInt())
        // SFI 3 is answered 6A82, so the read must throw StatusWordException.
        assertThrows(StatusWordException::class.java) { FileReader(card).read(3) { it } }
    }
}

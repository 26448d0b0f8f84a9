/*
 * Each PACE run sends its commands through an in-test Card straight to Chip.transceive. The PIN
 * answers come from one queue shared by the first request and any retry. On a retry the tries left
 * are recorded before the next PIN is handed over.
 */
package de.zalvenex.emrtd

import de.zalvenex.eid.card.StatusWordException
import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CommandAPDU
import de.zalvenex.eid.card.api.ResponseAPDU
import de.zalvenex.eid.card.api.security.PACEObjectIdentifiers
import de.zalvenex.eid.card.api.security.PACESupportedCurves
import de.zalvenex.eid.core.api.callbacks.PasswordCallback
import de.zalvenex.eid.core.api.passwords.PersonalIdentificationNumber
import de.zalvenex.eid.core.pace.PaceChatSupplier
import de.zalvenex.eid.core.pace.PaceExecutionException
import de.zalvenex.eid.core.pace.PacePasswordSupplier
import de.zalvenex.eid.core.pace.UnchangeablePasswordPaceExecutor
import de.zalvenex.eid.core.support.Optional
import de.zalvenex.eid.core.support.Supplier
import de.zalvenex.eid.core.support.ThrowingSupplier
import devices.Chip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.SecureRandom

/** PACE with the PIN against the chip stand-in: the retry counter the card tells, and a blocked PIN. */
class PacePinStatusWordsTest {
    /**
     * The Chip has CAN 123456 and PIN 654321, so 000000 is a wrong PIN.
     */
    private val chip = Chip(null, "123456", null, pin = "654321")
    private val card = object : Card {
        // Encodes the command, passes the bytes to the chip and parses its bytes back as a
        // response.
        override fun transmit(command: CommandAPDU<*>) = ResponseAPDU.of(chip.transceive(command.encode()))
        override val isConnected = true
        override val isExtendedLengthSupported = false
    }
    private val triesTold = mutableListOf<Int>()

    private fun pace(vararg pins: String): UnchangeablePasswordPaceExecutor<PersonalIdentificationNumber> {
        val answers = ArrayDeque(pins.map { PersonalIdentificationNumber(it.toCharArray()) })
        return UnchangeablePasswordPaceExecutor(
            ThrowingSupplier { card }, Supplier { false }, PaceChatSupplier { Optional.empty() },
            PacePasswordSupplier({ answers.removeFirst() }, { t: PasswordCallback.TriesLeft -> triesTold += t.count; answers.removeFirst() }),
            SecureRandom(), PACEObjectIdentifiers.DEFAULT_VALID_OIDS_EMRTD, PACESupportedCurves.ID_CURVE_MAP_EMRTD,
        )
    }

    @Test
    fun wrongPinIsAskedAgainWithTheTriesTheCardTells() {
        val result = pace("000000", "654321").execute()
        // One wrong PIN is followed by one retry told 2 tries, and after the correct PIN the
        // chip's counter is back at 3.
        assertEquals(listOf(2), triesTold)
        assertEquals(3, chip.pinRetryCounter)
        assertTrue(result.piccPublicKey.size == 65)
    }

    @Test
    fun blockedPinEndsPaceWithTheCardsStatusWord() {
        // The counter is set to 0 before PACE starts, so even the correct PIN is refused.
        chip.pinRetryCounter = 0
        val e = assertThrows(PaceExecutionException::class.java) { pace("654321").execute() }
        assertEquals(0x6983, (e.cause as StatusWordException).sw)
    }
}

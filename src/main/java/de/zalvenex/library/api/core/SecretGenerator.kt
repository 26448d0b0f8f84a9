package de.zalvenex.library.api.core

import de.zalvenex.eid.core.api.passwords.CardAccessNumber
import de.zalvenex.eid.core.api.passwords.PersonalIdentificationNumber

/**
 * Turns the digits the app collected into the eID core's password objects.
 */
object SecretGenerator {
    fun pinFromIntArray(pin: IntArray) = PersonalIdentificationNumber(pin.toDigitChars())

    fun canFromIntArray(can: IntArray) = CardAccessNumber(can.toDigitChars())

    private fun IntArray.toDigitChars() = CharArray(size) { Character.forDigit(this[it], 10) }
}

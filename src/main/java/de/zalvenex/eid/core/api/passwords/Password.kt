package de.zalvenex.eid.core.api.passwords

/**
 * A password for the card, held as characters so that it can be wiped after use.
 */
abstract class Password(internal val value: CharArray) {
    /** Overwrites the characters; a cleared password can no longer be used. */
    fun clear() {
        value.fill('\u0000')
        cleared = true
    }

    @Volatile
    internal var cleared = false
        private set
}

/** A password that the card holder cannot change (MRZ or CAN). */
abstract class UnchangeablePassword(value: CharArray) : Password(value)

/** The PIN of an eID card (PACE password reference 03). */
class PersonalIdentificationNumber(pin: CharArray) : Password(pin)

/** The card access number printed on the card (PACE password reference 02). */
class CardAccessNumber(can: CharArray) : UnchangeablePassword(can)

/**
 * The MRZ information of a travel document (PACE password reference 01, BAC key seed): document number
 * padded with '<' to 9 characters, date of birth and date of expiry (YYMMDD), each followed by its check digit.
 */
class MachineReadableZone(documentNumber: String, dateOfBirth: String, dateOfExpiry: String) :
    UnchangeablePassword(mrzInformation(documentNumber, dateOfBirth, dateOfExpiry)) {

    companion object {
        private fun mrzInformation(documentNumber: String, dateOfBirth: String, dateOfExpiry: String): CharArray {
            val number = documentNumber.uppercase().padEnd(9, '<')
            return listOf(number, dateOfBirth, dateOfExpiry).joinToString("") { it + checkDigit(it) }.toCharArray()
        }

        /** ICAO 9303-3 check digit: weights 7, 3, 1; digits, A=10..Z=35, '<'=0. */
        private fun checkDigit(field: String): Char {
            var sum = 0
            field.forEachIndexed { i, c ->
                val v = when (c) {
                    in '0'..'9' -> c - '0'
                    in 'A'..'Z' -> c - 'A' + 10
                    else -> 0
                }
                sum += v * intArrayOf(7, 3, 1)[i % 3]
            }
            return '0' + sum % 10
        }
    }
}

/*
 * Says which extra personal data is asked for: one field or both.
 */
package de.zalvenex.library.api

enum class RequiredData {
    BIRTH_NAME,
    NATIONALITY,
    BIRTH_NAME_AND_NATIONALITY
}

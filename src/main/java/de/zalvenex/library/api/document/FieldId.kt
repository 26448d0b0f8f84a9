package de.zalvenex.library.api.document

/**
 * A document field. The name is the key the backend uses for it.
 */
enum class FieldId {
    FAMILY_NAME,
    GIVEN_NAMES,
    BIRTH_NAME,
    DATE_OF_BIRTH,
    PLACE_OF_BIRTH,
    NATIONALITY,
    ADDRESS,
    DOCUMENT_NUMBER,
    DATE_OF_EXPIRY
}

/*
 * Where a field's value came from: OCR or user input.
 */
package de.zalvenex.library.document

enum class FieldSource {
    OCR,
    USER_INPUT
}

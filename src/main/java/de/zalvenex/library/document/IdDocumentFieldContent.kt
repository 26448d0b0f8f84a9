package de.zalvenex.library.document

/**
 * A field's value and where it came from; reading it for another source gives null.
 */
class IdDocumentFieldContent(private val value: String, private val source: FieldSource) {
    operator fun get(source: FieldSource): String? = value.takeIf { source == this.source }
}

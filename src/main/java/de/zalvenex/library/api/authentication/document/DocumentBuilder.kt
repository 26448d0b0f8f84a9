package de.zalvenex.library.api.authentication.document

import de.zalvenex.library.api.document.FieldId

/**
 * Tells the app which fields and images the session asks for.
 */
interface DocumentBuilder {
    val requestedFields: List<FieldId>
    val requestedImages: List<String>
}

/*
 * Turns the backend's document feature context into allowed image and document identifiers,
 * excluded documents and required fields. A missing exclude list becomes empty. A field name maps
 * to a FieldId only when it equals an entry's name exactly, including case.
 */
package de.zalvenex.library.network

import de.zalvenex.library.api.document.FieldId
import de.zalvenex.library.network.model.features.RestDocumentFeatureContext

data class DocumentFeatureInfo(
    val allowedImageIdentifiers: List<String>,
    val allowedDocumentIdentifiers: List<String>,
    val forbiddenDocumentIdentifiers: List<String>,
    val requiredFields: List<FieldId>
) {
    companion object {
        /**
         * Field names the library does not know are left out.
         */
        fun newInstance(context: RestDocumentFeatureContext) = DocumentFeatureInfo(
            context.allowedImages,
            context.documents,
            context.documentsExcludes ?: emptyList(),
            context.fields.mapNotNull { field -> FieldId.entries.firstOrNull { it.name == field } }
        )
    }
}

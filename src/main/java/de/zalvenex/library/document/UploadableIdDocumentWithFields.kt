/*
 * An IdDocument whose upload carries a document type and field values keyed by FieldId.
 */
package de.zalvenex.library.document

import de.zalvenex.library.api.authentication.document.IdDocument
import de.zalvenex.library.api.document.FieldId

interface UploadableIdDocumentWithFields : IdDocument {
    val documentType: String
    val fields: Map<FieldId, IdDocumentFieldContent>
}

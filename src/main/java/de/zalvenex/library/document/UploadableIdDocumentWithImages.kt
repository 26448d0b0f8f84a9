/*
 * An IdDocument whose upload carries a list of document images.
 */
package de.zalvenex.library.document

import de.zalvenex.library.api.authentication.document.IdDocument

interface UploadableIdDocumentWithImages : IdDocument {
    val images: List<IdImage>
}

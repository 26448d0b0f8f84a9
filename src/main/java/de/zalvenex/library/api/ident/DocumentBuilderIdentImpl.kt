/*
 * Holds the settings for a document request: the eID result type, allowed and forbidden document
 * identifiers, the requested fields and images, and an Android Context.
 */
package de.zalvenex.library.api.ident

import android.content.Context

import de.zalvenex.library.api.authentication.document.DocumentBuilder
import de.zalvenex.library.api.document.FieldId
import de.zalvenex.library.api.documents.DocumentBuilderWithInternalDetails

/**
 * Only eidResultType is a var, so only it can be reassigned after construction; the list
 * properties are read-only List references.
 */
class DocumentBuilderIdentImpl(
    override var eidResultType: String?,
    override val allowedDocIdentifiers: List<String>,
    override val forbiddenDocumentIdentifiers: List<String>,
    override val requestedFields: List<FieldId>,
    override val requestedImages: List<String>,
    override val context: Context
) : DocumentBuilder, DocumentBuilderWithInternalDetails

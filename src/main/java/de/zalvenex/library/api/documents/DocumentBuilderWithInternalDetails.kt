package de.zalvenex.library.api.documents

import android.content.Context

/**
 * What a document capture needs beyond DocumentBuilder: the document type read from the eID card
 * and the session's allow and forbid lists.
 */
interface DocumentBuilderWithInternalDetails {
    val eidResultType: String?
    val allowedDocIdentifiers: List<String>
    val forbiddenDocumentIdentifiers: List<String>
    val context: Context
}

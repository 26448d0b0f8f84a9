/*
 * Serializable data holder for a document feature's allowed images, documents, fields, try count
 * and user-entry options.
 */
package de.zalvenex.library.network.model.features

import kotlinx.serialization.Serializable

/**
 * Only the two nullable lists default to null, so input may omit them; every other property is
 * required when decoding.
 */
@Serializable
data class RestDocumentFeatureContext(
    val allowedImages: List<String>,
    val documents: List<String>,
    val fields: List<String>,
    val tries: Int,
    val documentsExcludes: List<String>? = null,
    val userEntry: Boolean,
    val disableUserEntryForDocuments: List<String>? = null
)

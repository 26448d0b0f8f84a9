/*
 * Serializable record of a document identifier with optional extra values and a chip communication
 * result, both null by default.
 */
package de.zalvenex.library.network.model

import kotlinx.serialization.Serializable

@Serializable
data class RestDocumentData(
    val documentIdentifier: String,
    val additionalData: MutableMap<String, RestDataValues>? = null,
    val chipCommunication: RestChipCommunicationResult? = null,
)

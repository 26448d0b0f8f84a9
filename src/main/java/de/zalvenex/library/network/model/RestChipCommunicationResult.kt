package de.zalvenex.library.network.model

import kotlinx.serialization.Serializable

/**
 * Outcome of reading a document's chip: the passive and chip authentication results by name.
 */
@Serializable
data class RestChipCommunicationResult(
    val passiveAuthentication: String? = null,
    val chipAuthentication: String? = null
)

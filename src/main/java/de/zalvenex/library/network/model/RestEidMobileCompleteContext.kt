/*
 * Serializable holder of an optional document type, which is null when omitted.
 */
package de.zalvenex.library.network.model

import kotlinx.serialization.Serializable

@Serializable
data class RestEidMobileCompleteContext(
    val documentType: String? = null,
)

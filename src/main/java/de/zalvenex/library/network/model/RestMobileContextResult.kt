/*
 * Serializable result whose single token is optional and decodes as null when missing.
 */
package de.zalvenex.library.network.model

import kotlinx.serialization.Serializable

@Serializable
data class RestMobileContextResult(
    val resultToken: String? = null
)

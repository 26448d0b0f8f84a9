/*
 * Serializable holder of three optional strings, each null when its key is absent.
 */
package de.zalvenex.library.network.model

import kotlinx.serialization.Serializable

@Serializable
data class RestDataValues(
    val ocr: String? = null,
    val user: String? = null,
    val chip: String? = null
)

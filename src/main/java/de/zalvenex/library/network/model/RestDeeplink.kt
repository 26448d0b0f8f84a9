/*
 * Serializable wrapper for one required returnURL; decoding fails without that key.
 */
package de.zalvenex.library.network.model

import kotlinx.serialization.Serializable

@Serializable
data class RestDeeplink(
    val returnURL: String
)

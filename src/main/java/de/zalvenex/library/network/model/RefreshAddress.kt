/*
 * Serializable wrapper for one URL, encoded through the custom UrlSerializer.
 */
package de.zalvenex.library.network.model

import java.net.URL
import kotlinx.serialization.Serializable

@Serializable
data class RefreshAddress(
        @Serializable(with = UrlSerializer::class)
        val url: URL
)

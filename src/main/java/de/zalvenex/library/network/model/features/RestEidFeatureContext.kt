/*
 * Holds eID feature settings such as retry counts and entry flags, made serializable by
 * kotlinx.serialization.
 */
package de.zalvenex.library.network.model.features

import kotlinx.serialization.Serializable

@Serializable
data class RestEidFeatureContext(
    val accessType: String,
    val defectTriesLeft: Int,
    val enterDefectFields: Boolean,
    val tcTokenTriesLeft: Int,
    val eserviceURL: String? = null,
    val userEntry: Boolean,
    val allowOcrFallbackIfNfcUnavailable: Boolean
)

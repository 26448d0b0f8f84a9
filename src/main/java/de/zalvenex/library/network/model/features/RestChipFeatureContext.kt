/*
 * The chip feature context; mode has no default, so decoded JSON must contain it.
 */
package de.zalvenex.library.network.model.features

import kotlinx.serialization.Serializable

@Serializable
data class RestChipFeatureContext(
    val mode: ChipMode
)

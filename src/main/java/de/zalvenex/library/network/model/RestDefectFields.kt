/*
 * Groups optional RestDataValues for birthName and nationality, each null when absent.
 */
package de.zalvenex.library.network.model

import kotlinx.serialization.Serializable

@Serializable
data class RestDefectFields(
    val birthName: RestDataValues? = null,
    val nationality: RestDataValues? = null
)

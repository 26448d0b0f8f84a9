/*
 * kotlinx.serialization model in which only the session token and the consent flag must be present
 * when decoding.
 */
package de.zalvenex.library.network.model

import kotlinx.serialization.Serializable

@Serializable
data class RestMobileContext(
    val mobileSessionToken: String,
    val requiresUserConsent: Boolean,
    val completionConditions: List<List<String>>? = null,
    val deeplink: RestDeeplink? = null,
    val serviceProviderName: String? = null,
    val featureContexts: RestFeatureContexts? = null
)

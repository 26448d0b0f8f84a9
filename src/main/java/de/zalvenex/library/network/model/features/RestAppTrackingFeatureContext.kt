package de.zalvenex.library.network.model.features

import kotlinx.serialization.Serializable

/**
 * The library reads nothing of it; its keys are skipped when decoding.
 */
@Serializable
class RestAppTrackingFeatureContext

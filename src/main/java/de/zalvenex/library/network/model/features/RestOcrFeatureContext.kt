/*
 * An OCR feature context with no properties, still serializable through kotlinx.serialization.
 */
package de.zalvenex.library.network.model.features

import kotlinx.serialization.Serializable

@Serializable
class RestOcrFeatureContext

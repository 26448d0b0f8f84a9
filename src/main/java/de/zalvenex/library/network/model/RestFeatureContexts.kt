/*
 * Groups the optional per-feature contexts into one object that kotlinx.serialization converts to
 * and from a REST payload, one nullable field per feature.
 */
package de.zalvenex.library.network.model

import de.zalvenex.library.network.model.features.RestAppTrackingFeatureContext
import de.zalvenex.library.network.model.features.RestChipFeatureContext
import de.zalvenex.library.network.model.features.RestDocumentFeatureContext
import de.zalvenex.library.network.model.features.RestEidFeatureContext
import de.zalvenex.library.network.model.features.RestOcrFeatureContext
import de.zalvenex.library.network.model.features.RestTransactionInfoFeatureContext
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload lacking any feature key still decodes; under default
 * Json settings, fields left null are omitted when encoding.
 */
@Serializable
data class RestFeatureContexts(
    val appTracking: RestAppTrackingFeatureContext? = null,
    val document: RestDocumentFeatureContext? = null,
    val eid: RestEidFeatureContext? = null,
    val ocr: RestOcrFeatureContext? = null,
    val transactionInfo: RestTransactionInfoFeatureContext? = null,
    val chip: RestChipFeatureContext? = null
)

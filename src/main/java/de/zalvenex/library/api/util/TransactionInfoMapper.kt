/*
 * Flattens the backend's transaction info into TransactionInfo; a null logo or contact gives null
 * for its fields.
 */
package de.zalvenex.library.api.util

import de.zalvenex.library.api.TransactionInfo
import de.zalvenex.library.network.model.features.RestTransactionInfoFeatureContext

fun RestTransactionInfoFeatureContext.toTransactionInfoWhichIsSentToAppLayer() = TransactionInfo(
    businessUseCase,
    displayName,
    organization,
    logo?.url,
    logo?.darkModeUrl,
    contact?.name,
    contact?.email
)

/*
 * Keeps the backend's parsed mobile start answer: eID and document feature info, transaction info,
 * the return URL and the mobile token that was queried. fromBackendAnswer builds it from the REST
 * answer and the TC token URL. mapToBackendSessionConfig turns it into the session config without
 * the token.
 */
package de.zalvenex.library.api.network

import de.zalvenex.library.network.BackendCommunicator
import de.zalvenex.library.network.DocumentFeatureInfo
import de.zalvenex.library.network.EidFeatureInfo
import de.zalvenex.library.network.model.RestMobileContext
import de.zalvenex.library.network.model.features.RestTransactionInfoFeatureContext
import java.net.URL

/**
 * The backend's mobile start answer as the library keeps it; the empty instance is the empty cache.
 */
internal data class MobileStartResponseParsed(
    val eidFeatureInfo: EidFeatureInfo? = null,
    val documentFeatureInfo: DocumentFeatureInfo? = null,
    val transactionInfo: RestTransactionInfoFeatureContext? = null,
    val returnUrl: String? = null,
    val queriedMobileToken: String? = null
) {
    /**
     * Every field except queriedMobileToken is carried over unchanged.
     */
    fun mapToBackendSessionConfig() =
        BackendCommunicator.BackendSessionConfig(eidFeatureInfo, documentFeatureInfo, transactionInfo, returnUrl)

    companion object {
        // Missing feature contexts leave the document and transaction info null, while
        // EidFeatureInfo.newInstance still gets the URL together with a null eid context.
        fun fromBackendAnswer(answer: RestMobileContext, tcTokenGetURL: URL, mobileToken: String) = MobileStartResponseParsed(
            EidFeatureInfo.newInstance(tcTokenGetURL, answer.featureContexts?.eid),
            answer.featureContexts?.document?.let { DocumentFeatureInfo.newInstance(it) },
            answer.featureContexts?.transactionInfo,
            answer.deeplink?.returnURL,
            mobileToken
        )
    }
}

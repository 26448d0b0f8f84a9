/*
 * Declares the backend calls of an identity session. One call starts or reuses a session with a
 * mobile token. Others report eID completion at a refresh address, upload document data, images
 * and chip results, and send defect fields. Another finishes the session and delivers a result
 * token, and two more drop session data. Every call answers asynchronously through its own
 * callback interface, and each of these interfaces extends one shared set of HTTP error outcomes.
 * The configuration delivered on a successful start says which eID, document and transaction
 * features the session has, plus an optional return URL.
 */
package de.zalvenex.library.network

import de.zalvenex.library.api.document.FieldId
import de.zalvenex.library.document.IdDocumentFieldContent
import de.zalvenex.library.document.IdImage
import de.zalvenex.library.document.UploadableIdDocumentWithFields
import de.zalvenex.library.network.model.RefreshAddress
import de.zalvenex.library.network.model.RestChipCommunicationResult
import de.zalvenex.library.network.model.features.RestTransactionInfoFeatureContext

interface BackendCommunicator {
    val mobileSessionToken: String?
    val restCaller: RestCaller

    /**
     * reuseExistingSession asks to continue a held session instead of opening a new one. A token
     * that must be replaced or is invalid comes back as a callback outcome, not as an exception.
     */
    fun startNewAuthentication(
        mobileToken: String,
        startAuthenticationCallback: StartAuthenticationCallback,
        reuseExistingSession: Boolean
    )

    fun sendEidCompleteCall(refreshAddress: RefreshAddress, eidCompleteCallback: EidCompleteCallback)

    fun finishAuthentication(finishAuthenticationCallback: FinishAuthenticationCallback)

    /**
     * emrtdReadFields has a default but the callback after it has none, so a caller that leaves it
     * out must pass callback by name.
     */
    fun uploadDocuments(
        idDocument: UploadableIdDocumentWithFields?,
        images: List<IdImage>,
        emrtdResult: RestChipCommunicationResult?,
        emrtdReadFields: Map<FieldId, String>? = null,
        callback: UploadDataProgressCallback
    )

    fun sendDefectFields(
        nationality: IdDocumentFieldContent?,
        birthName: IdDocumentFieldContent?,
        defectFieldsCallback: UploadDataCallback
    )

    fun tcTokenUsed()

    fun cleanUpSessionData()

    fun callRefreshAddressWithErrorExpected(refreshAddress: RefreshAddress)

    /**
     * All five callback interfaces below extend this one, directly or through UploadDataCallback.
     * One handler can therefore cover connection timeout, certificate hash mismatch and general
     * HTTP errors for every call, with the exhausted case kept distinct.
     */
    interface BasicHttpErrorsCallback {
        fun onConnectionTimeout()
        fun onWrongCertificateHash()
        fun onGeneralHttpError()
        fun onExhaustedGeneralHttpError()
    }

    interface StartAuthenticationCallback : BasicHttpErrorsCallback {
        fun onSuccess(sessionConfiguration: BackendSessionConfig)
        fun onNewMobileTokenNeeded()
        fun onInvalidMobileToken()
        fun onIncompatibleClientVersion()
        fun onInvalidProcessRequirements()
    }

    interface EidCompleteCallback : BasicHttpErrorsCallback {
        fun onSuccess(documentType: String?)
        fun onEidSessionExpired()
        fun onInvalidDocument()
        fun onEidAuthenticateError()
    }

    interface FinishAuthenticationCallback : BasicHttpErrorsCallback {
        fun onSuccess(resultToken: String?)
    }

    interface UploadDataCallback : BasicHttpErrorsCallback {
        fun onSuccess()
        fun onNoTriesLeft()
    }

    /**
     * An upload listener gets integer progress updates on top of success, no-tries-left and the
     * shared HTTP errors.
     */
    interface UploadDataProgressCallback : UploadDataCallback {
        fun onProgressChanged(newProgress: Int)
    }

    /**
     * The session as the backend's mobile start configured it. documentFeatureInfo is null when
     * the session asks for no document images or data.
     */
    data class BackendSessionConfig(
        val eidFeatureInfo: EidFeatureInfo? = null,
        val documentFeatureInfo: DocumentFeatureInfo? = null,
        val transactionInfo: RestTransactionInfoFeatureContext? = null,
        val returnUrl: String? = null
    )
}

/*
 * Runs one identity-authentication session against a REST backend and turns each outcome into
 * calls on the caller's callback. startNewAuthentication either reuses a cached mobile context or
 * fetches a new one; an accepted context sets mobileSessionToken and a tc token URL. The
 * session-scoped calls (uploads, defect fields, result) then build their paths from that token, so
 * they need a successful start first. Every REST error is sorted into timeout, certificate,
 * specific backend codes, or general errors, and general errors feed one shared counter that any
 * success resets. A coroutine started at construction forwards backend tracking IDs to analytics.
 */
package de.zalvenex.library.api.network

import de.zalvenex.library.LogUtil
import de.zalvenex.library.api.analytics.EventData
import de.zalvenex.library.api.di.GlobalKodein
import de.zalvenex.library.api.document.FieldId
import de.zalvenex.library.document.FieldSource
import de.zalvenex.library.document.IdDocumentFieldContent
import de.zalvenex.library.document.IdImage
import de.zalvenex.library.document.UploadableIdDocumentWithFields
import de.zalvenex.library.network.BackendCommunicator
import de.zalvenex.library.network.BinaryUploadTask
import de.zalvenex.library.network.JsonUploadTask
import de.zalvenex.library.network.RestCaller
import de.zalvenex.library.network.UploadTask
import de.zalvenex.library.network.model.RefreshAddress
import de.zalvenex.library.network.model.RestChipCommunicationResult
import de.zalvenex.library.network.model.RestDataValues
import de.zalvenex.library.network.model.RestDefectFields
import de.zalvenex.library.network.model.RestEidMobileCompleteContext
import de.zalvenex.library.network.model.RestMobileContext
import de.zalvenex.library.network.model.RestMobileContextResult
import de.zalvenex.library.network.model.RestServerResponseError
import de.zalvenex.library.util.Analytics

import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.kodein.di.instance

/**
 * endpoint is the base for relative paths and the fallback base for the tc token URL. certHashes
 * and userAgentInfo go only into the default RestCallerImpl. eidAccessType is checked against
 * every fresh mobile start response.
 */
internal class BackendCommunicatorImpl(
    private val endpoint: URL,
    certHashes: List<String>,
    private val eidAccessType: EidAccessType,
    userAgentInfo: UserAgentInfo
) : BackendCommunicator {

    /**
     * Consecutive general HTTP errors across all call types, not per call. Any success resets it,
     * including a cache hit in startNewAuthentication.
     */
    private var generalHttpErrorCounter = 0

    /**
     * Set only when a mobile start response passes the eid access type check. It is appended to
     * the result, upload and defect paths, so those calls read whatever token the last accepted
     * start produced.
     */
    override var mobileSessionToken: String? = null

    // counts tc tokens used since the last mobile start response
    private var tcTokenUsedAfterMobileStartCounter = 0

    /**
     * IO-dispatched scope with its own Job. It is shared with the default RestCallerImpl and hosts
     * the tracking-id collector.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * Resolved lazily from the global Kodein container on first use, which here is the first
     * tracking event.
     */
    private val analytics: Analytics by GlobalKodein.kodein.instance()

    /**
     * Public and mutable so it can be replaced; restCaller reads it on each access. The
     * tracking-id collector and resetTrackingId only act when the instance is a RestCallerImpl,
     * and the collector checks that once, when it launches.
     */
    var internalRestCaller: RestCaller = RestCallerImpl(endpoint, certHashes, userAgentInfo, coroutineScope)

    private val logger = LogUtil.getLogger(javaClass)

    override val restCaller: RestCaller
        get() = internalRestCaller

    /**
     * Decides whether a mobile start response fits the configured eidAccessType; a rejection ends
     * the start with onInvalidProcessRequirements.
     */
    private val configValidator = BackendConfigVaidator()

    /**
     * A fresh default instance means "nothing cached"; clearCacheOfLastCall restores this state.
     */
    private var mobileStartResponseCache = MobileStartResponseParsed()

    /**
     * Declared after internalRestCaller, so the collector started here always sees an initialized
     * rest caller.
     */
    init {
        startConsumingTrackingIdUpdates()
    }

    private fun callWasSuccessfulResetHttpErrorCounter() {
        generalHttpErrorCounter = 0
    }

    /**
     * The counter is incremented before the check. With a limit of 4, errors one to four call
     * onGeneralHttpError, and the fifth and every later one call onExhaustedGeneralHttpError until
     * a success resets it.
     */
    private fun performOnGeneralHttpErrorAndIncrementCounter(basicHttpErrorsCallback: BackendCommunicator.BasicHttpErrorsCallback) {
        generalHttpErrorCounter++
        if (generalHttpErrorCounter > HTTP_GENERAL_ERROR_MAX_RETRY_TIMES) {
            basicHttpErrorsCallback.onExhaustedGeneralHttpError()
        } else {
            basicHttpErrorsCallback.onGeneralHttpError()
        }
    }

    /**
     * Collects the rest caller's tracking-id flow for the lifetime of coroutineScope. Null IDs are
     * skipped; each non-null one becomes a PROCESS_INFO / TRACKING-ID analytics event.
     */
    private fun startConsumingTrackingIdUpdates() {
        coroutineScope.launch {
            (restCaller as? RestCallerImpl)?.apply {
                lastTrackingIdFromBackendResponse?.collect { newTrackingId ->
                    newTrackingId?.let { id ->
                        analytics.track(EventData("PROCESS_INFO", "TRACKING-ID", id))
                    }
                }
            }
        }
    }

    /**
     * The cache is reused only if the mobile token matches, reuseExistingSession is true and tc
     * token tries remain. Otherwise the cache is cleared and mobile/start/<mobileToken> is
     * fetched.
     */
    override fun startNewAuthentication(
        mobileToken: String,
        startAuthenticationCallback: BackendCommunicator.StartAuthenticationCallback,
        reuseExistingSession: Boolean
    ) {
        // Tries left = cached tcTokenTriesLeft minus tcTokenUsed calls since the last start
        // response. Example: a cached 3 with two uses gives 1, so the cache is reused; after a
        // third use it is 0 and a network call follows. An empty cache yields 0 or less.
        val tcTokenTriesLeft =
            (mobileStartResponseCache.eidFeatureInfo?.tcTokenTriesLeft ?: 0) - tcTokenUsedAfterMobileStartCounter
        // reuse the cached mobile context for the same mobile token while tc token tries are left
        if (mobileToken == mobileStartResponseCache.queriedMobileToken && tcTokenTriesLeft > 0 && reuseExistingSession) {
            logger.info("Gave MobileContext from local cache without network call")
            callWasSuccessfulResetHttpErrorCounter()
            // The returned config carries the reduced tries count. The cached object keeps its
            // original value, so the subtraction is redone on every call.
            startAuthenticationCallback.onSuccess(
                mobileStartResponseCache.mapToBackendSessionConfig().copy(
                    eidFeatureInfo = mobileStartResponseCache.eidFeatureInfo?.copy(tcTokenTriesLeft = tcTokenTriesLeft)
                )
            )
        } else {
            logger.info("Will issue network call for MobileContext")

            // Start New Authentication is called, reset old Cache
            clearCacheOfLastCall()

            restCaller.get(
                RestMobileContext.serializer(),
                MOBILE_START_PATH + mobileToken,
                object : RestCaller.AnswerCallback<RestMobileContext> {
                    override fun onSuccess(answer: RestMobileContext) {
                        callWasSuccessfulResetHttpErrorCounter()
                        // A new start response restarts tc token accounting from its own
                        // tcTokenTriesLeft.
                        tcTokenUsedAfterMobileStartCounter = 0
                        answer.serviceProviderName?.let {
                            analytics.track(EventData("PROCESS_INFO", "SERVICE_PROVIDER_NAME", it))
                        }
                        // if mobileStart response received, check sent eidAccessType vs defined eid AccessType of AA config
                        // On rejection neither mobileSessionToken nor the cache is updated, so the
                        // next start makes a network call again.
                        if (configValidator.isMobileContextSuitableForRightEidAccessType(eidAccessType, answer)) {
                            mobileSessionToken = answer.mobileSessionToken
                            val rawEsURL = answer.featureContexts?.eid?.eserviceURL ?: endpoint.toExternalForm()
                            val tcTokenGetURL = URL(rawEsURL + TC_TOKEN_PATH + answer.mobileSessionToken)
                            // Stores mobileToken with the parsed answer so a later start with the
                            // same token can hit the cache.
                            mobileStartResponseCache = MobileStartResponseParsed.fromBackendAnswer(answer, tcTokenGetURL, mobileToken)
                            startAuthenticationCallback.onSuccess(mobileStartResponseCache.mapToBackendSessionConfig())
                        } else {
                            startAuthenticationCallback.onInvalidProcessRequirements()
                        }
                    }

                    override fun onError(exception: Exception) {
                        logger.error("Exception during RestCall to start new authentication session", exception)
                        // Timeouts and certificate pinning failures have their own callbacks.
                        // Unexpected responses and unmatched server codes count as general errors.
                        when (exception) {
                            is NetworkTimeoutException -> startAuthenticationCallback.onConnectionTimeout()
                            is UnexpectedBackendResponseException -> performOnGeneralHttpErrorAndIncrementCounter(startAuthenticationCallback)
                            is CertificatePinningException -> startAuthenticationCallback.onWrongCertificateHash()
                            is RestServerResponseError -> when (exception.code) {
                                // The backend has no tries left for this mobile token, so the
                                // caller is asked for a new one rather than a retry.
                                BackendError.NO_TRIES_LEFT.code -> startAuthenticationCallback.onNewMobileTokenNeeded()
                                BackendError.INVALID_MOBILE_TOKEN.code -> startAuthenticationCallback.onInvalidMobileToken()
                                BackendError.INCOMPATIBLE_CLIENT_VERSION.code -> startAuthenticationCallback.onIncompatibleClientVersion()
                                else -> performOnGeneralHttpErrorAndIncrementCounter(startAuthenticationCallback)
                            }
                            else -> {
                                // Exception types not listed above are also counted as general
                                // errors before logging.
                                performOnGeneralHttpErrorAndIncrementCounter(startAuthenticationCallback)
                                logger.error(
                                    "Unknown exception during BackendCommunicator.startNewAuthentication: ${exception.message}"
                                )
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * GETs the refresh address URL as given. On success it clears the mobile context cache so the
     * next start goes to the network, but unlike cleanUpSessionData it keeps the tracking id.
     */
    override fun sendEidCompleteCall(refreshAddress: RefreshAddress, eidCompleteCallback: BackendCommunicator.EidCompleteCallback) {
        restCaller.get(
            RestEidMobileCompleteContext.serializer(),
            refreshAddress.url,
            object : RestCaller.AnswerCallback<RestEidMobileCompleteContext> {
                override fun onSuccess(answer: RestEidMobileCompleteContext) {
                    callWasSuccessfulResetHttpErrorCounter()
                    logger.info("Document Type: ${answer.documentType}")

                    // invalidate the cached mobileContext to force a new mobileContextCall
                    clearCacheOfLastCall()
                    eidCompleteCallback.onSuccess(answer.documentType)
                }

                override fun onError(exception: Exception) {
                    logger.error("Exception during RestCall to refresh address", exception)
                    when (exception) {
                        is NetworkTimeoutException -> eidCompleteCallback.onConnectionTimeout()
                        is UnexpectedBackendResponseException -> performOnGeneralHttpErrorAndIncrementCounter(eidCompleteCallback)
                        is CertificatePinningException -> eidCompleteCallback.onWrongCertificateHash()
                        is RestServerResponseError -> when (exception.code) {
                            // An invalid session token and a refresh result flagged with an error
                            // both go to onEidAuthenticateError.
                            BackendError.INVALID_MOBILE_SESSION_TOKEN.code -> eidCompleteCallback.onEidAuthenticateError()
                            // NOT_ENABLED and UNKNOWN_EID_SERVER_EXCEPTION are handled like any
                            // unmatched code, as general errors.
                            BackendError.NOT_ENABLED.code -> performOnGeneralHttpErrorAndIncrementCounter(eidCompleteCallback)
                            BackendError.UNKNOWN_EID_SERVER_EXCEPTION.code -> performOnGeneralHttpErrorAndIncrementCounter(eidCompleteCallback)
                            BackendError.REFRESH_ADDR_RESULT_HAS_ERROR.code -> eidCompleteCallback.onEidAuthenticateError()
                            // An eservice-side invalid session is reported as expiry, distinct
                            // from the authentication errors above.
                            BackendError.ESERVICE_RETURNS_SESSION_INVALID.code -> eidCompleteCallback.onEidSessionExpired()
                            BackendError.INVALID_DOCUMENT.code -> eidCompleteCallback.onInvalidDocument()
                            else -> performOnGeneralHttpErrorAndIncrementCounter(eidCompleteCallback)
                        }
                        else -> {
                            logger.error("Unknown exception during BackendCommunicator.sendEidCompleteCall: ${exception.message}")
                            performOnGeneralHttpErrorAndIncrementCounter(eidCompleteCallback)
                        }
                    }
                }
            }
        )
    }

    /**
     * GETs mobile/result/<mobileSessionToken>. On success it runs the full cleanUpSessionData
     * (cache and tracking id) before handing the result token to the caller.
     */
    override fun finishAuthentication(finishAuthenticationCallback: BackendCommunicator.FinishAuthenticationCallback) {
        restCaller.get(
            RestMobileContextResult.serializer(),
            MOBILE_RESULT_PATH + mobileSessionToken,
            object : RestCaller.AnswerCallback<RestMobileContextResult> {
                override fun onSuccess(answer: RestMobileContextResult) {
                    callWasSuccessfulResetHttpErrorCounter()
                    logger.info("ResultToken: ${answer.resultToken}")
                    // invalidate the cached mobileContext to force a new mobileContextCall
                    cleanUpSessionData()
                    finishAuthenticationCallback.onSuccess(answer.resultToken)
                }

                override fun onError(exception: Exception) {
                    logger.error("Exception during RestCall to mobile result", exception)
                    when (exception) {
                        is NetworkTimeoutException -> finishAuthenticationCallback.onConnectionTimeout()
                        is UnexpectedBackendResponseException -> performOnGeneralHttpErrorAndIncrementCounter(finishAuthenticationCallback)
                        is CertificatePinningException -> finishAuthenticationCallback.onWrongCertificateHash()
                        is RestServerResponseError -> performOnGeneralHttpErrorAndIncrementCounter(finishAuthenticationCallback)
                        else -> {
                            performOnGeneralHttpErrorAndIncrementCounter(finishAuthenticationCallback)
                            logger.error(
                                "Unknown exception during BackendCommunicator.finishAuthentication: ${exception.message}"
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Builds an ordered task list, the optional JSON document task first and then one binary task
     * per image in list order, and hands all of them to postMultiple. emrtdResult and
     * emrtdReadFields only feed the JSON conversion, so they have no effect when idDocument is
     * null.
     */
    override fun uploadDocuments(
        idDocument: UploadableIdDocumentWithFields?,
        images: List<IdImage>,
        emrtdResult: RestChipCommunicationResult?,
        emrtdReadFields: Map<FieldId, String>?,
        uploadDocumentsCallback: BackendCommunicator.UploadDataProgressCallback
    ) {
        val uploadTasks: MutableList<UploadTask> = ArrayList()
        if (idDocument != null) {
            uploadTasks.add(
                JsonUploadTask(
                    FEATURE_DOCUMENT_DATA_UPLOAD + mobileSessionToken,
                    IdDocumentToRestConverter().getRestDocumentDataAsJson(idDocument, emrtdResult, emrtdReadFields)
                )
            )
        }

        for (idImage in images) {
            uploadTasks.add(
                BinaryUploadTask(
                    FEATURE_IMAGE_UPLOAD_PATH + mobileSessionToken + "/" + idImage.photoIdentifier,
                    idImage.binaryContent
                )
            )
        }
        restCaller.postMultiple(
            uploadTasks,
            object : RestCaller.PostMultipleCallback {
                // Reached once for the whole batch, not per task, so the error counter resets only
                // after all uploads complete.
                override fun onSuccess() {
                    callWasSuccessfulResetHttpErrorCounter()
                    logger.info("All upload documents POST calls completed.")
                    uploadDocumentsCallback.onSuccess()
                }

                // Progress values are forwarded unchanged from the rest caller to the caller's
                // callback.
                override fun onProgressChanged(newProgress: Int) {
                    logger.info("POST chain, new progress $newProgress")
                    uploadDocumentsCallback.onProgressChanged(newProgress)
                }

                override fun onError(exception: Exception) {
                    logger.error("Exception during upload documents POST call: $exception")
                    when (exception) {
                        is NetworkTimeoutException -> uploadDocumentsCallback.onConnectionTimeout()
                        is UnexpectedBackendResponseException -> performOnGeneralHttpErrorAndIncrementCounter(uploadDocumentsCallback)
                        is CertificatePinningException -> uploadDocumentsCallback.onWrongCertificateHash()
                        is RestServerResponseError -> when (exception.code) {
                            // NO_TRIES_LEFT is the only server code with its own upload callback;
                            // all others count as general errors.
                            BackendError.NO_TRIES_LEFT.code -> uploadDocumentsCallback.onNoTriesLeft()
                            else -> performOnGeneralHttpErrorAndIncrementCounter(uploadDocumentsCallback)
                        }
                        else -> {
                            performOnGeneralHttpErrorAndIncrementCounter(uploadDocumentsCallback)
                            logger.error(
                                "Unknown exception during BackendCommunicator.uploadDocuments: ${exception.message}"
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Null field contents become null entries in RestDefectFields. The body is serialized with the
     * default Json instance and POSTed to feature/eid/defect/<sessionToken>.
     */
    override fun sendDefectFields(
        nationality: IdDocumentFieldContent?,
        birthName: IdDocumentFieldContent?,
        defectFieldsCallback: BackendCommunicator.UploadDataCallback
    ) {
        val nationalityRest = nationality?.toRestDataValues()
        val birthNameRest = birthName?.toRestDataValues()
        val defectFieldsUpload = RestDefectFields(
            birthName = birthNameRest,
            nationality = nationalityRest
        )
        val defectFieldsJson = Json.encodeToString(RestDefectFields.serializer(), defectFieldsUpload)
        restCaller.post(
            FEATURE_DEFECT_FIELDS_UPLOAD + mobileSessionToken,
            defectFieldsJson,
            object : RestCaller.AnswerCallback<Unit> {
                // The defect upload expects no response body, hence the Unit answer type.
                override fun onSuccess(answer: Unit) {
                    callWasSuccessfulResetHttpErrorCounter()
                    defectFieldsCallback.onSuccess()
                }

                override fun onError(exception: Exception) {
                    logger.error("Exception during sendDefectFields POST call: $exception")
                    when (exception) {
                        is NetworkTimeoutException -> defectFieldsCallback.onConnectionTimeout()
                        is UnexpectedBackendResponseException -> performOnGeneralHttpErrorAndIncrementCounter(defectFieldsCallback)
                        is CertificatePinningException -> defectFieldsCallback.onWrongCertificateHash()
                        is RestServerResponseError -> when (exception.code) {
                            // As with uploads, only NO_TRIES_LEFT is singled out; other server
                            // codes count as general errors.
                            BackendError.NO_TRIES_LEFT.code -> defectFieldsCallback.onNoTriesLeft()
                            else -> performOnGeneralHttpErrorAndIncrementCounter(defectFieldsCallback)
                        }
                        else -> {
                            performOnGeneralHttpErrorAndIncrementCounter(defectFieldsCallback)
                            logger.error("Unknown exception during sendDefectFields: ${exception.message}")
                        }
                    }
                }
            }
        )
    }

    /**
     * Each call lowers the tries left computed in startNewAuthentication. Only a new start
     * response resets this count; clearing the cache does not.
     */
    override fun tcTokenUsed() {
        tcTokenUsedAfterMobileStartCounter++
    }

    /**
     * Replaces the cache only. mobileSessionToken, the error counter and the tc token count keep
     * their values.
     */
    private fun clearCacheOfLastCall() {
        mobileStartResponseCache = MobileStartResponseParsed()
    }

    /**
     * Clears the cached context and, when the rest caller is a RestCallerImpl, its tracking id.
     */
    override fun cleanUpSessionData() {
        clearCacheOfLastCall()
        (restCaller as? RestCallerImpl)?.resetTrackingId()
    }

    /**
     * Copies the OCR and user-input sources of one field; chip is always null in this mapping.
     */
    private fun IdDocumentFieldContent.toRestDataValues(): RestDataValues {
        return RestDataValues(
            ocr = this[FieldSource.OCR],
            user = this[FieldSource.USER_INPUT],
            chip = null
        )
    }

    /**
     * Fire-and-forget GET with no caller callback. A success still resets the shared error
     * counter; an error is only logged and never touches the counter.
     */
    override fun callRefreshAddressWithErrorExpected(refreshAddress: RefreshAddress) {
        restCaller.get(
            RestEidMobileCompleteContext.serializer(),
            refreshAddress.url,
            object : RestCaller.AnswerCallback<RestEidMobileCompleteContext> {
                override fun onSuccess(answer: RestEidMobileCompleteContext) {
                    callWasSuccessfulResetHttpErrorCounter()
                    logger.warn("unExpected onSuccess response for RefreshAddress where error was expected")
                }

                override fun onError(exception: Exception) {
                    if (exception is RestServerResponseError) {
                        logger.info("Expected Error for Refresh Address Call received: $exception")
                    } else {
                        logger.info("Received error when calling RefreshAddress with Error expected: ${exception.message}")
                    }
                }
            }
        )
    }

    companion object {
        /**
         * With 4, the fifth consecutive general error is the first reported as exhausted.
         */
        const val HTTP_GENERAL_ERROR_MAX_RETRY_TIMES = 4

        private const val MOBILE_START_PATH = "mobile/start/"
        private const val MOBILE_RESULT_PATH = "mobile/result/"
        /**
         * Public, and appended to an eservice or endpoint base rather than to the endpoint alone.
         */
        const val TC_TOKEN_PATH = "feature/eid/tctoken/"
        private const val FEATURE_IMAGE_UPLOAD_PATH = "feature/document/image/"
        private const val FEATURE_DOCUMENT_DATA_UPLOAD = "feature/document/data/"
        private const val FEATURE_DEFECT_FIELDS_UPLOAD = "feature/eid/defect/"
        /**
         * Codes are compared with RestServerResponseError.code. Each call's error handler maps
         * only the codes it lists, and any other code falls through to the general-error path.
         */
        enum class BackendError(val code: Int) {
            COMPLETION_CONDITION_NOT_MET(20001),
            INVALID_MOBILE_TOKEN(20002),
            INVALID_MOBILE_SESSION_TOKEN(20003),
            NOT_ENABLED(30002),
            NO_TRIES_LEFT(40001),
            UNKNOWN_EID_SERVER_EXCEPTION(50002),
            REFRESH_ADDR_RESULT_HAS_ERROR(50003),
            ESERVICE_RETURNS_SESSION_INVALID(50004),
            INVALID_DOCUMENT(50005),
            INCOMPATIBLE_CLIENT_VERSION(9999)
        }

        /**
         * The configured constant is passed whole to the validator along with each mobile start
         * response.
         */
        enum class EidAccessType(val requiredEidAccessType: String) {
            PIN("PIN"),
            CAN("CAN")
        }
    }
}

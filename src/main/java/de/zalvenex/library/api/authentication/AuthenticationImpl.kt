/*
 * Runs one eID authentication session, from a mobile token to a result token, linking the host
 * app's callbacks, the backend session and the eID core. start opens a backend session and checks
 * its config, then starts the core. The core reports back through the CoreCommunicatorCallback
 * methods. After the PIN run, the backend's eid-complete answer decides whether the session
 * finishes at once, needs additional data through uploadAdditionalData, or needs images through
 * uploadDocuments. currentState gates the public methods, sessionData holds the backend config and
 * what later steps find, and customerCallbacksWrapper keeps the app's start and authentication
 * callbacks wrapped for the main thread. stop and each successful finish reset this state through
 * clearVariables, so the next session begins with start again.
 */
package de.zalvenex.library.api.authentication

import android.app.Application
import de.zalvenex.eid.callback.CallbackDispatcher
import de.zalvenex.eid.card.api.CardProvider
import de.zalvenex.eid.core.api.passwords.PersonalIdentificationNumber
import de.zalvenex.library.LogUtil
import de.zalvenex.library.api.ZalvenexAuthenticationLibraryConfig
import de.zalvenex.library.api.Can
import de.zalvenex.library.api.CheckFailedReason
import de.zalvenex.library.api.ConnectionTimeoutCallback
import de.zalvenex.library.api.StartOnlyBackendCallback
import de.zalvenex.library.api.StartOnlyBackendTerminationReason
import de.zalvenex.library.api.TransactionInfo
import de.zalvenex.library.api.UploadAdditionalDataTerminationReason
import de.zalvenex.library.api.UploadDocumentsError
import de.zalvenex.library.api.UploadTerminationReason
import de.zalvenex.library.api.WrongAdditionalDataProvidedException
import de.zalvenex.library.api.analytics.AnalyticsCallback
import de.zalvenex.library.api.authentication.document.IdDocument
import de.zalvenex.library.api.core.CardProviderFactory
import de.zalvenex.library.api.core.EidCoreCommunicator
import de.zalvenex.library.api.core.SecretGenerator
import de.zalvenex.library.api.defectfields.DefectFields
import de.zalvenex.library.api.di.analyticsModule
import de.zalvenex.library.api.di.IdentKodeinProviderImpl
import de.zalvenex.library.api.ident.DocumentBuilderIdentImpl
import de.zalvenex.library.api.nfc.ActivityProvider
import de.zalvenex.library.api.util.toTransactionInfoWhichIsSentToAppLayer
import de.zalvenex.library.api.util.MainThreadSwitcher
import de.zalvenex.library.core.CoreCommunicatorCallback
import de.zalvenex.library.core.ProgressCalculator
import de.zalvenex.library.di.KodeinProvider
import de.zalvenex.library.document.FieldSource
import de.zalvenex.library.document.IdDocumentFieldContent
import de.zalvenex.library.document.IdImage
import de.zalvenex.library.document.UploadableIdDocumentWithFields
import de.zalvenex.library.document.UploadableIdDocumentWithImages
import de.zalvenex.library.identphoto.IdentPhotoConfigValidator
import de.zalvenex.library.network.BackendCommunicator
import de.zalvenex.library.network.BackendCommunicator.BackendSessionConfig
import de.zalvenex.library.network.DefectFieldsFeatureMode
import de.zalvenex.library.network.model.RefreshAddress
import de.zalvenex.library.util.Analytics

import java.util.HashMap

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.kodein.di.DI
import org.kodein.di.DIAware
import org.kodein.di.instance
import org.slf4j.Logger

/**
 * Open so that subclasses can override getDetectedDocumentTypeDetectedDuringNfc and
 * startOnlyBackendSession. It passes itself to kodeinSetup.setup, and its CoreCommunicatorCallback
 * methods receive the core's events for the whole session.
 */
open class AuthenticationImpl(
    private val aalConfig: ZalvenexAuthenticationLibraryConfig,
    private val kodeinSetup: KodeinProvider = IdentKodeinProviderImpl()
) : Authentication, CoreCommunicatorCallback, DIAware {
    /**
     * Built on first access. Every "by instance()" property below resolves through this graph, so
     * none of them forces setup until a dependency is first read.
     */
    final override val di: DI by lazy { kodeinSetup.setup(aalConfig, this) }

    /**
     * Steps as the public methods see them. NOT_STARTED holds before the core's handshake and
     * after a finish or stop. STARTED holds once certificate info has arrived. The two INCOMPLETE
     * states hold while the app must supply birth name and nationality, or images.
     */
    private enum class State {
        NOT_STARTED,
        STARTED,
        AUTHENTICATION_INCOMPLETE_ADDITIONAL_DATA_REQUIRED,
        AUTHENTICATION_INCOMPLETE_DOCUMENTS_REQUIRED
    }

    /**
     * Used to register and unregister activityProvider, and handed to the document builder.
     */
    private val application: Application = aalConfig.activity.application
    /**
     * Replaced by an empty wrapper on each start and in clearVariables, so callbacks from an
     * earlier session receive nothing once it is swapped out.
     */
    internal var customerCallbacksWrapper = CustomerCallbacksWrapper()

    private val logger: Logger = LogUtil.getLogger(this::class.java)
    private val cardProviderFactory: CardProviderFactory by instance()
    val backendCommunicator: BackendCommunicator by instance()
    val eidCoreCommunicator: EidCoreCommunicator<PersonalIdentificationNumber> by instance()
    private val progressCalculator: ProgressCalculator<PersonalIdentificationNumber> by instance()
    private val callbackDispatcher: CallbackDispatcher by instance()
    /**
     * Per-session values: the backend config, the document type returned by eid-complete and the
     * detected defect fields. Reset by start and by clearVariables.
     */
    private var sessionData = SessionData()
    private val coroutineScope: CoroutineScope by instance()

    /**
     * Changed only inside this class. pinAuthentication, uploadAdditionalData and uploadDocuments
     * each throw when it does not match their step.
     */
    private var currentState = State.NOT_STARTED
    /**
     * Created for the current activity in start and created again in startCoreForAuthentication.
     * Null after clearVariables.
     */
    private var cardProvider: CardProvider? = null
    /**
     * Holds the main-thread wrapped copy of the app's analytics callback. startOnlyBackendSession
     * sets it only when an argument is given, so otherwise it keeps its earlier value until
     * clearVariables sets it to null.
     */
    internal var analyticsCallback: AnalyticsCallback? = null
    /**
     * Assigned in startOnlyBackendSession. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var analytics: Analytics
    /**
     * Registered for lifecycle callbacks in start and unregistered in clearVariables. Its
     * currentActivity is the activity each card provider is created for.
     */
    private val activityProvider = ActivityProvider(aalConfig.activity)

    /**
     * Resets the callbacks and session data first, so a new start does not mix with earlier
     * values. If the factory yields no card provider, the method returns without contacting the
     * backend. Otherwise the backend session is opened: its success starts the core, and each
     * failure maps one to one onto StartTerminationReason. The app's onSuccess comes later, from
     * onChatAndCertAvailable, not from here.
     */
    override fun start(mobileTokenString: String, startCallback: StartCallback, analyticsCallback: AnalyticsCallback?) {
        application.registerActivityLifecycleCallbacks(activityProvider)
        customerCallbacksWrapper = CustomerCallbacksWrapper()
        customerCallbacksWrapper.startCallback = MainThreadSwitcher.wrapStartCallsInMainThread(callbackDispatcher, startCallback)
        sessionData = SessionData()

        initCardProviderWithCurrentActiveActivity()
        if (cardProvider != null) {
            startOnlyBackendSession(mobileTokenString, object : StartOnlyBackendCallback {
                override fun onSuccess(transactionInfo: TransactionInfo?) {
                    logger.info("Opened ZALVENEX backend session successfully")
                    // Reached only after the config passed
                    // isConfigOkForIdentPhotoAndTerminateIfNecessary, so the core never starts for
                    // a session whose ident photo config was rejected.
                    startCoreForAuthentication()
                }

                override fun onProcessTerminated(terminationReason: StartOnlyBackendTerminationReason) {
                    // The when is used as an argument, so it must cover every
                    // StartOnlyBackendTerminationReason. A new enum value fails compilation here
                    // until it is mapped.
                    customerCallbacksWrapper.startCallback?.onProcessTerminated(
                        when (terminationReason) {
                            StartOnlyBackendTerminationReason.GENERAL_HTTP_ERROR -> StartTerminationReason.GENERAL_HTTP_ERROR
                            StartOnlyBackendTerminationReason.CERTIFICATE_PINNING_FAILED -> StartTerminationReason.CERTIFICATE_PINNING_FAILED
                            StartOnlyBackendTerminationReason.NEW_MOBILE_TOKEN_NEEDED -> StartTerminationReason.NEW_MOBILE_TOKEN_NEEDED
                            StartOnlyBackendTerminationReason.INVALID_MOBILE_TOKEN -> StartTerminationReason.INVALID_MOBILE_TOKEN
                            StartOnlyBackendTerminationReason.INVALID_PROCESS_REQUIREMENTS -> StartTerminationReason.INVALID_PROCESS_REQUIREMENTS
                            StartOnlyBackendTerminationReason.INCOMPATIBLE_CLIENT_VERSION -> StartTerminationReason.INCOMPATIBLE_CLIENT_VERSION
                        }
                    )
                }

                override fun onConnectionTimeout() {
                    customerCallbacksWrapper.startCallback?.onConnectionTimeout()
                }
            }, analyticsCallback)
        }
    }

    /**
     * Null until eid-complete succeeds in onRefreshAddressDetermined. continueSessionAsIdentPhoto
     * uses it for the allow/forbid check and its log. createDocumentBuilderImpl reads sessionData
     * directly, so an override does not change the document type given to the builder.
     */
    protected open fun getDetectedDocumentTypeDetectedDuringNfc() : String? {
        return sessionData.determinedDocumentTypeFromEid
    }

    /**
     * Called from the backend-session success. tcTokenUsed is reported before the core starts with
     * that token's URL. The card provider is built again for whatever activity is current after
     * the network round trip. The progress calculator is started before the core, so core progress
     * has a running calculation.
     */
    private fun startCoreForAuthentication() {
        logger.info("Will now start eIDCore")
        backendCommunicator.tcTokenUsed()
        initCardProviderWithCurrentActiveActivity()
        progressCalculator.start()
        // The double-bang calls throw NullPointerException if the config or its eidFeatureInfo is
        // missing. requireNotNull throws IllegalArgumentException if the new provider is null.
        // Neither is caught here.
        eidCoreCommunicator.startPinAuthenticate(
            sessionData.backendSessionConfig!!.eidFeatureInfo!!.tcTokenUrl,
            requireNotNull(cardProvider),
            callbackDispatcher
        )
    }

    private fun initCardProviderWithCurrentActiveActivity() {
        // The lambda reports NFC_NOT_ACTIVE whenever the factory invokes it. It reads
        // customerCallbacksWrapper at call time, so after clearVariables it reaches no callback.
        cardProvider = cardProviderFactory.create(activityProvider.currentActivity) {
            customerCallbacksWrapper.startCallback?.onProcessTerminated(StartTerminationReason.NFC_NOT_ACTIVE)
        }
    }

    /**
     * This core event is what moves the state to STARTED and unlocks pinAuthentication. A missing
     * transaction info or business use case is passed on as an empty string.
     */
    override fun onChatAndCertAvailable(certificateInfo: HashMap<String, String>, dataToBeRead: Array<String>) {
        currentState = State.STARTED
        val transactionInfo = sessionData.backendSessionConfig?.transactionInfo

        customerCallbacksWrapper.startCallback?.onSuccess(
            transactionInfo?.businessUseCase ?: "",
            certificateInfo,
            dataToBeRead
        )
    }

    /**
     * Prefers the authentication callback once pinAuthentication has set it, and falls back to the
     * start callback. The safe cast drops the event if the chosen callback does not implement
     * ConnectionTimeoutCallback.
     */
    override fun onConnectionTimeout() {
        val callback = customerCallbacksWrapper.authenticationCallback ?: customerCallbacksWrapper.startCallback
        (callback as? ConnectionTimeoutCallback)?.onConnectionTimeout()
    }

    override fun onEidCardFound() {
        customerCallbacksWrapper.authenticationCallback?.onEidCardFound()
    }

    override fun onEidCardLost() {
        customerCallbacksWrapper.authenticationCallback?.onEidCardLost()
    }

    /**
     * A permanent loss ends the process with CARD_LOST, while onEidCardLost only informs the app.
     */
    override fun onEidCardPermanentlyLostError() {
        customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.CARD_LOST)
    }

    override fun onCardBlockedError() {
        customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.CARD_BLOCKED)
    }

    /**
     * A wrong card is reported as a failed check, not as a termination, so the process is not
     * ended here.
     */
    override fun onWrongCard() {
        customerCallbacksWrapper.authenticationCallback?.onEidCardCheckFailed(CheckFailedReason.NO_EID_CARD)
    }

    override fun onCardDeactivated() {
        customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.CARD_DEACTIVATED)
    }

    /**
     * Allowed only in STARTED. Any other state throws, including a session already waiting for
     * data or images. SecretGenerator converts the PIN from its int array before the core receives
     * it.
     */
    @Throws(StartNotSucceededException::class)
    override fun pinAuthentication(pin: Pin, authenticationCallback: AuthenticationCallback) {
        if (currentState != State.STARTED) {
            throw StartNotSucceededException(
                "Authentication not yet started. You need to call start() before you can call pinAuthentication()"
            )
        }
        // The wrapper is installed before the password is set and is also what the core's
        // password handling calls, so every event reaches this callback on the main thread.
        customerCallbacksWrapper.authenticationCallback =
            MainThreadSwitcher.wrapAuthenticationCallsInMainThread(callbackDispatcher, authenticationCallback)
        eidCoreCommunicator.setPasswordHandlingCallback(customerCallbacksWrapper.authenticationCallback!!)
        eidCoreCommunicator.setPasswordAndProceedIfPossible(SecretGenerator.pinFromIntArray(pin.pin))
    }

    /**
     * No state check: the CAN is converted from its int array and passed to the core whenever this
     * is called.
     */
    override fun setCan(can: Can) {
        eidCoreCommunicator.setCanForRemoteIdent(SecretGenerator.canFromIntArray(can.can))
    }

    /**
     * Called by the core after the PIN run. The backend's eid-complete answer stores the document
     * type and picks one of three continuations: additional data when defect fields are detected,
     * images when documentFeatureInfo is present, otherwise an immediate finish. Defect fields are
     * checked first, so a session needing both asks for data first. It reaches images only after
     * uploadAdditionalData succeeds.
     */
    override fun onRefreshAddressDetermined(refreshAddress: RefreshAddress, certificateSerialNumber: Int?) {
        backendCommunicator.sendEidCompleteCall(refreshAddress, object : BackendCommunicator.EidCompleteCallback {
            override fun onSuccess(documentType: String?) {
                sessionData.determinedDocumentTypeFromEid = documentType
                // The comparison is against DISABLED, so a missing config or eidFeatureInfo, which
                // yields null, also takes the defect-field branch.
                if (sessionData.backendSessionConfig?.eidFeatureInfo?.uploadDefectFieldsFeatureEnabled != DefectFieldsFeatureMode.DISABLED) {
                    // Stored because uploadAdditionalData later checks the app's values against
                    // it.
                    sessionData.defectFieldsDetected =
                        DefectFields.getDefectFields(certificateSerialNumber, documentType)
                    if (sessionData.defectFieldsDetected != DefectFields.Companion.RequiredFields.NONE) {
                        // defect fields required
                        currentState = State.AUTHENTICATION_INCOMPLETE_ADDITIONAL_DATA_REQUIRED
                        customerCallbacksWrapper.authenticationCallback?.onAdditionalDataRequired(
                            DefectFields.convertRequiredFieldEnum(sessionData.defectFieldsDetected)
                        )
                    } else {
                        // defect fields not required
                        if (areImagesRequired()) {
                            // Ident Photo data required
                            continueSessionAsIdentPhoto()
                        } else {
                            // no Ident Photo was requested
                            finishSessionDirectlyAfterEid()
                        }
                    }
                } else {
                    // Same image-or-finish choice as above, but without computing defect fields.
                    if (areImagesRequired()) {
                        // Ident Photo data required
                        continueSessionAsIdentPhoto()
                    } else {
                        // no Ident Photo was requested
                        finishSessionDirectlyAfterEid()
                    }
                }
            }

            // None of the eid-complete failure branches change currentState or clear sessionData;
            // they only notify the authentication callback. Both general and exhausted HTTP errors
            // map to GENERAL_HTTP_ERROR.
            override fun onEidSessionExpired() {
                customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.EID_SESSION_EXPIRED)
            }

            override fun onInvalidDocument() {

                customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.EID_INVALID)
            }

            override fun onEidAuthenticateError() {
                customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.EID_AUTHENTICATE_ERROR)
            }

            override fun onConnectionTimeout() {
                customerCallbacksWrapper.authenticationCallback?.onConnectionTimeout()
            }

            override fun onWrongCertificateHash() {
                customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.CERTIFICATE_PINNING_FAILED)
            }

            override fun onGeneralHttpError() {

                customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.GENERAL_HTTP_ERROR)
            }

            override fun onExhaustedGeneralHttpError() {

                customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.GENERAL_HTTP_ERROR)
            }
        })
    }

    /**
     * Images are requested only when the chip's document type passes the session's allowed and
     * forbidden identifier lists; a missing list counts as empty. Otherwise the process ends with
     * DOCUMENT_NOT_ALLOWED and currentState stays as it was.
     */
    private fun continueSessionAsIdentPhoto() {
        if (IdentPhotoConfigValidator.isEidDocTypeAllowedForIdentPhoto(
                sessionData.backendSessionConfig?.documentFeatureInfo?.allowedDocumentIdentifiers ?: emptyList(),
                sessionData.backendSessionConfig?.documentFeatureInfo?.forbiddenDocumentIdentifiers ?: emptyList(),
                getDetectedDocumentTypeDetectedDuringNfc()
            )
        ) {
            // Set before notifying, so an uploadDocuments call made in response to
            // onImagesRequired finds the state it requires.
            currentState = State.AUTHENTICATION_INCOMPLETE_DOCUMENTS_REQUIRED
            customerCallbacksWrapper.authenticationCallback?.onImagesRequired(createDocumentBuilderImpl())
        } else {
            logger.warn(
                "Card with eid result type ${getDetectedDocumentTypeDetectedDuringNfc()} was used, but no suitable whitelisted ident photo document type was found. " +
                    "Double check your session config. List of accepted ident photo documents is: ${sessionData.backendSessionConfig?.documentFeatureInfo?.allowedDocumentIdentifiers} " +
                    "list of forbidden documents: ${sessionData.backendSessionConfig?.documentFeatureInfo?.forbiddenDocumentIdentifiers}"
            )
            logger.warn("Terminating with DOCUMENT_NOT_ALLOWED as this document cannot be used according to session config.")
            customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.DOCUMENT_NOT_ALLOWED)
        }
    }

    /**
     * Runs once per start, right after the backend config is stored. Returns true when images are
     * not required or the lists validate. On false the callback has already received
     * INVALID_PROCESS_REQUIREMENTS, so the caller must not report success as well.
     */
    private fun isConfigOkForIdentPhotoAndTerminateIfNecessary(startOnlyBackendCallback: StartOnlyBackendCallback): Boolean {
        if (areImagesRequired()) {
            logger.info("Ident Photo feature is turned on in session config")
            try {
                if (!IdentPhotoConfigValidator.isSessionConfigValid(
                        sessionData.backendSessionConfig?.documentFeatureInfo?.allowedDocumentIdentifiers
                            ?: emptyList(),
                        sessionData.backendSessionConfig?.documentFeatureInfo?.forbiddenDocumentIdentifiers
                            ?: emptyList()
                    )
                ) {
                    logger.warn("Session Configuration for Ident Photo not correct, will terminate with INVALID_PROCESS_REQUIREMENTS")
                    startOnlyBackendCallback.onProcessTerminated(StartOnlyBackendTerminationReason.INVALID_PROCESS_REQUIREMENTS)
                    return false
                }
            } catch (e: NoClassDefFoundError) {
                logger.warn(
                    "Your session configuration requires Images (Ident Photo feature). You need to include the aal-photo package in your build. " +
                        "Refer to the documentation. Session will be terminated with INVALID_PROCESS_REQUIREMENTS as without this module the" +
                        "process cannot be completed."
                )
                startOnlyBackendCallback.onProcessTerminated(StartOnlyBackendTerminationReason.INVALID_PROCESS_REQUIREMENTS)
                return false
            }
        }
        return true
    }

    /**
     * The presence of documentFeatureInfo alone decides that images belong to this session.
     * uploadDocuments repeats the same null test before uploading.
     */
    private fun areImagesRequired() = sessionData.backendSessionConfig?.documentFeatureInfo != null

    /**
     * Each list falls back to empty when the config or documentFeatureInfo is missing. The
     * document type is the one stored by eid-complete and may be null.
     */
    private fun createDocumentBuilderImpl(): DocumentBuilderIdentImpl {
        return DocumentBuilderIdentImpl(
            sessionData.determinedDocumentTypeFromEid,
            sessionData.backendSessionConfig?.documentFeatureInfo?.allowedDocumentIdentifiers ?: emptyList(),
            sessionData.backendSessionConfig?.documentFeatureInfo?.forbiddenDocumentIdentifiers ?: emptyList(),
            sessionData.backendSessionConfig?.documentFeatureInfo?.requiredFields ?: emptyList(),
            sessionData.backendSessionConfig?.documentFeatureInfo?.allowedImageIdentifiers ?: emptyList(),
            application
        )
    }

    /**
     * Returns to NOT_STARTED before notifying and clears the session afterwards. A return URL, if
     * configured, is delivered before onSuccess. A null result token is passed on as an empty string.
     */
    private fun finishSessionDirectlyAfterEid() {
        // The failure branches only notify the authentication callback. currentState and the
        // session data stay as they are, unlike on the success path.
        backendCommunicator.finishAuthentication(object : BackendCommunicator.FinishAuthenticationCallback {
            override fun onSuccess(resultToken: String?) {
                currentState = State.NOT_STARTED

                sessionData.backendSessionConfig?.let {
                    it.returnUrl?.let { returnUrl ->
                        customerCallbacksWrapper.authenticationCallback?.onReturnUrl(returnUrl)
                    }
                }
                customerCallbacksWrapper.authenticationCallback?.onSuccess(resultToken ?: "")
                // Runs after the callbacks, which were already handed to the main thread.
                clearVariables()
            }

            override fun onConnectionTimeout() {
                customerCallbacksWrapper.authenticationCallback?.onConnectionTimeout()
            }

            override fun onWrongCertificateHash() {
                customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.CERTIFICATE_PINNING_FAILED)
            }

            override fun onGeneralHttpError() {
                customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.GENERAL_HTTP_ERROR)
            }

            override fun onExhaustedGeneralHttpError() {

                customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.GENERAL_HTTP_ERROR)
            }
        })
    }

    /**
     * The core can fail before pinAuthentication has installed its callback. In that case the
     * error goes to the start callback, using the start-side reason.
     */
    override fun onCorePaosError() {
        customerCallbacksWrapper.authenticationCallback?.let {
            it.onProcessTerminated(PinTerminationReason.EID_AUTHENTICATE_ERROR)
        } ?: run {
            customerCallbacksWrapper.startCallback?.onProcessTerminated(StartTerminationReason.EID_AUTHENTICATE_ERROR)
        }
    }

    override fun onElNotSupportedError() {
        customerCallbacksWrapper.authenticationCallback?.onProcessTerminated(PinTerminationReason.EXTENDED_LENGTH_UNSUPPORTED)

    }

    /**
     * Allowed only in AUTHENTICATION_INCOMPLETE_ADDITIONAL_DATA_REQUIRED. NOT_STARTED throws
     * StartNotSucceededException. STARTED or the documents-required state throws
     * PinAuthenticationNotSucceededException. Once the values pass verification they are sent. On
     * success the app is either asked for images, with the state moving to documents-required, or
     * the session is finished and cleared.
     */
    @Throws(
        WrongAdditionalDataProvidedException::class,
        PinAuthenticationNotSucceededException::class,
        StartNotSucceededException::class
    )
    override fun uploadAdditionalData(
        birthName: String?,
        nationality: String?,
        additionalDataCallback: AdditionalDataCallback
    ) {
        if (currentState != State.AUTHENTICATION_INCOMPLETE_ADDITIONAL_DATA_REQUIRED) {
            if (currentState == State.NOT_STARTED) {
                throw StartNotSucceededException(
                    "Authentication not yet started or already completed. You need to call start() before you can use other methods"
                )
            } else {
                throw PinAuthenticationNotSucceededException(
                    "Authentication not yet completed. You need to call pinAuthentication() before you can use this method"
                )
            }
        }

        // Values are marked USER_INPUT. A null argument stays null instead of becoming a field.
        val nationalityInternal: IdDocumentFieldContent? =
            nationality?.let { IdDocumentFieldContent(it, FieldSource.USER_INPUT) }
        val birthNameInternal: IdDocumentFieldContent? = birthName?.let { IdDocumentFieldContent(it, FieldSource.USER_INPUT) }

        // check if correct additional data has been requested
        DefectFields.verifyCorrectAdditionalDataProvided(
            birthNameInternal,
            nationalityInternal,
            sessionData.defectFieldsDetected
        )
        // Wrapped only after verification, so if verification throws, nothing is sent and no
        // callback is created.
        val callback = MainThreadSwitcher.wrapAdditionalDataCallsInMainThread(callbackDispatcher, additionalDataCallback)

        backendCommunicator.sendDefectFields(
            nationalityInternal,
            birthNameInternal,
            object : BackendCommunicator.UploadDataCallback {
                // Running out of tries is reported here as GENERAL_HTTP_ERROR, whereas
                // uploadDocuments maps the same event to NEW_MOBILE_TOKEN_NEEDED.
                override fun onNoTriesLeft() {
                    callback.onProcessTerminated(UploadAdditionalDataTerminationReason.GENERAL_HTTP_ERROR)
                }

                override fun onConnectionTimeout() {
                    callback.onConnectionTimeout()
                }

                override fun onWrongCertificateHash() {

                    callback.onProcessTerminated(UploadAdditionalDataTerminationReason.CERTIFICATE_PINNING_FAILED)
                }

                override fun onGeneralHttpError() {

                    callback.onProcessTerminated(UploadAdditionalDataTerminationReason.GENERAL_HTTP_ERROR)
                }

                override fun onExhaustedGeneralHttpError() {

                    callback.onProcessTerminated(UploadAdditionalDataTerminationReason.GENERAL_HTTP_ERROR)
                }

                // Same continuation rule as after eid-complete, without the defect-field step.
                override fun onSuccess() {
                    if (areImagesRequired()) {
                        currentState = State.AUTHENTICATION_INCOMPLETE_DOCUMENTS_REQUIRED
                        additionalDataCallback.onImagesRequired(createDocumentBuilderImpl())
                    } else {
                        // Same finish sequence as finishSessionDirectlyAfterEid: state back to
                        // NOT_STARTED, return URL before onSuccess, a null token passed as an
                        // empty string, then clearVariables. Results go through the
                        // additional-data callback with its own termination reasons.
                        backendCommunicator.finishAuthentication(object : BackendCommunicator.FinishAuthenticationCallback {
                            override fun onSuccess(resultToken: String?) {
                                currentState = State.NOT_STARTED

                                sessionData.backendSessionConfig?.let {
                                    it.returnUrl?.let { returnUrl ->
                                        callback.onReturnUrl(returnUrl)
                                    }
                                }
                                callback.onSuccess(resultToken ?: "")
                                clearVariables()
                            }

                            override fun onConnectionTimeout() {
                                callback.onConnectionTimeout()
                            }

                            override fun onWrongCertificateHash() {
                                callback.onProcessTerminated(UploadAdditionalDataTerminationReason.CERTIFICATE_PINNING_FAILED)
                            }

                            override fun onGeneralHttpError() {
                                callback.onProcessTerminated(UploadAdditionalDataTerminationReason.GENERAL_HTTP_ERROR)
                            }

                            override fun onExhaustedGeneralHttpError() {
                                callback.onProcessTerminated(UploadAdditionalDataTerminationReason.GENERAL_HTTP_ERROR)
                            }
                        })
                    }
                }
            }
        )
    }

    /**
     * Core progress goes only to the authentication callback, so it is dropped before
     * pinAuthentication.
     */
    override fun onProgressChanged(newProgress: Int) {
        customerCallbacksWrapper.authenticationCallback?.onAuthenticationProgress(newProgress)
    }

    /**
     * The images are filtered before the guards run. A session without documentFeatureInfo throws
     * UploadDocumentFeatureNotEnabledException even when the state is also wrong. Otherwise the
     * state must be documents-required. The upload runs in the injected coroutine scope, so the
     * method returns before any callback fires.
     */
    @Throws(DocumentUploadNotYetEnabledException::class, UploadDocumentFeatureNotEnabledException::class)
    override fun uploadDocuments(document: IdDocument, uploadDocumentsCallback: DocumentsCallback) {

        val imagesToUpload = getImagesForTheUpload(document)

        if (sessionData.backendSessionConfig?.documentFeatureInfo == null) {
            throw UploadDocumentFeatureNotEnabledException(
                "Uploading images is not supported for this MobileToken."
            )
        }

        if (currentState != State.AUTHENTICATION_INCOMPLETE_DOCUMENTS_REQUIRED) {
            throw DocumentUploadNotYetEnabledException(
                "Authentication not yet completed. Complete the authentication first and wait for the onImagesRequired() callback."
            )
        }

        coroutineScope.launch {

            // Analytics sees the document only if it carries fields; other documents are passed as
            // null.
            analytics.trackIfOcrResultsContainValues(document as? UploadableIdDocumentWithFields)

            val callback = MainThreadSwitcher.wrapUploadDocumentsCallsInMainThread(callbackDispatcher, uploadDocumentsCallback)

            // A document without fields is uploaded with null fields, alongside only the filtered
            // images. After a successful upload the session is finished and cleared like the other
            // success paths.
            backendCommunicator.uploadDocuments(
                document as? UploadableIdDocumentWithFields,
                imagesToUpload,
                null,
                callback = object : BackendCommunicator.UploadDataProgressCallback {
                    override fun onSuccess() {

                        backendCommunicator.finishAuthentication(object : BackendCommunicator.FinishAuthenticationCallback {
                            override fun onSuccess(resultToken: String?) {
                                currentState = State.NOT_STARTED

                                sessionData.backendSessionConfig?.let {
                                    it.returnUrl?.let { returnUrl ->
                                        callback.onReturnUrl(returnUrl)
                                    }
                                }
                                callback.onSuccess(resultToken ?: "")
                                clearVariables()
                            }

                            override fun onConnectionTimeout() {
                                callback.onConnectionTimeout()
                            }

                            override fun onWrongCertificateHash() {
                                callback.onError(UploadDocumentsError.CERTIFICATE_PINNING_FAILED)
                            }

                            override fun onGeneralHttpError() {
                                callback.onError(UploadDocumentsError.GENERAL_HTTP_ERROR)
                            }

                            override fun onExhaustedGeneralHttpError() {

                                callback.onError(UploadDocumentsError.GENERAL_HTTP_ERROR)
                            }
                        })
                    }

                    override fun onProgressChanged(newProgress: Int) {
                        // Upload progress is scaled by 0.9: 100 becomes 90, 50 becomes 45, and 33
                        // gives 29.7, which rounds to 30. The finish call after the upload sends
                        // no further progress.
                        callback.onUploadProgress((newProgress * 0.9).roundToInt())
                    }

                    override fun onConnectionTimeout() {

                        callback.onConnectionTimeout()
                    }

                    override fun onWrongCertificateHash() {

                        callback.onError(UploadDocumentsError.CERTIFICATE_PINNING_FAILED)
                    }

                    override fun onGeneralHttpError() {
                        callback.onError(UploadDocumentsError.GENERAL_HTTP_ERROR)
                    }

                    override fun onExhaustedGeneralHttpError() {

                        callback.onError(UploadDocumentsError.GENERAL_HTTP_ERROR)
                    }

                    // The only upload failure here that is reported as a termination; the other
                    // failures arrive as onError.
                    override fun onNoTriesLeft() {
                        callback.onProcessTerminated(UploadTerminationReason.NEW_MOBILE_TOKEN_NEEDED)
                    }
                }
            )
        }
    }

    /**
     * An empty or missing allowed-image list means no images are uploaded at all. Otherwise only
     * images whose photoIdentifier is in the list are kept. For example, allowed [A] with images A
     * and B keeps just A. A document that does not implement UploadableIdDocumentWithImages yields
     * an empty list.
     */
    private fun getImagesForTheUpload(document: IdDocument): List<IdImage> {

        val allowedImageIdentifiers = sessionData.backendSessionConfig?.documentFeatureInfo?.allowedImageIdentifiers ?: emptyList()

        if (allowedImageIdentifiers.isEmpty()) {
            return emptyList()
        } else {
            val images = (document as? UploadableIdDocumentWithImages)?.images ?: emptyList()
            return images.filter { allowedImageIdentifiers.contains(it.photoIdentifier) }
        }
    }

    /**
     * Stops the core, releases the session and returns to NOT_STARTED, so start can run again.
     */
    override fun stop() {
        eidCoreCommunicator.stop()
        clearVariables()
        currentState = State.NOT_STARTED
    }

    /**
     * Shared by stop and by each successful finish. It does not touch currentState; each caller
     * sets that itself. Replacing the callbacks wrapper means later core events reach no app
     * callback.
     */
    private fun clearVariables() {
        application.unregisterActivityLifecycleCallbacks(activityProvider)
        backendCommunicator.cleanUpSessionData()
        cardProvider = null
        customerCallbacksWrapper = CustomerCallbacksWrapper()
        analyticsCallback = null
        sessionData = SessionData()
    }

    /**
     * Opens the backend session and runs the ident photo config check before reporting success.
     * When an analytics callback is given, it is wrapped and stored. The stored value is then
     * added to the DI graph and used to create Analytics, so both exist before the backend is
     * contacted.
     */
    protected open fun startOnlyBackendSession(
        mobileTokenString: String,
        startOnlyBackendCallback: StartOnlyBackendCallback,
        analyticsCallback: AnalyticsCallback?
    ) {
         val callback =
            MainThreadSwitcher.wrapStartOnlyBackendCallbackCallsInMainThread(callbackDispatcher, startOnlyBackendCallback)
        analyticsCallback?.let {
            this.analyticsCallback = MainThreadSwitcher.wrapAnalyticsCallbackCallsInMainThread(callbackDispatcher, it)
        }
        // The module receives the stored field, not the argument. A null argument therefore
        // registers whatever the field already holds.
        this.kodeinSetup.extendWithModules(analyticsModule(this.analyticsCallback))
        this.analytics = Analytics(this.analyticsCallback)
        backendCommunicator.startNewAuthentication(
            mobileTokenString,
            object : BackendCommunicator.StartAuthenticationCallback {
                override fun onSuccess(sessionConfiguration: BackendSessionConfig) {
                    // Stored before the config check, which reads the lists through sessionData.
                    sessionData.backendSessionConfig = sessionConfiguration
                    logger.info("Successfully started new mobile session with backend. tcTokenUrl: ${sessionConfiguration.eidFeatureInfo?.tcTokenUrl?.toExternalForm()}")

                    logger.info(
                        "defect fields feature on? ${sessionConfiguration.eidFeatureInfo?.uploadDefectFieldsFeatureEnabled}"
                    )
                    logger.info("document feature restrictions: ${sessionConfiguration.documentFeatureInfo}")

                    if (isConfigOkForIdentPhotoAndTerminateIfNecessary(callback)) {
                        callback.onSuccess(sessionConfiguration.transactionInfo?.toTransactionInfoWhichIsSentToAppLayer())
                    }
                }

                override fun onConnectionTimeout() {

                    callback.onConnectionTimeout()
                }

                override fun onGeneralHttpError() {

                    callback.onProcessTerminated(StartOnlyBackendTerminationReason.GENERAL_HTTP_ERROR)
                }

                override fun onExhaustedGeneralHttpError() {

                    callback.onProcessTerminated(StartOnlyBackendTerminationReason.GENERAL_HTTP_ERROR)
                }

                override fun onWrongCertificateHash() {

                    callback.onProcessTerminated(StartOnlyBackendTerminationReason.CERTIFICATE_PINNING_FAILED)
                }

                override fun onNewMobileTokenNeeded() {

                    callback.onProcessTerminated(StartOnlyBackendTerminationReason.NEW_MOBILE_TOKEN_NEEDED)
                }

                override fun onInvalidMobileToken() {

                    callback.onProcessTerminated(StartOnlyBackendTerminationReason.INVALID_MOBILE_TOKEN)
                }

                override fun onIncompatibleClientVersion() {

                    callback.onProcessTerminated(StartOnlyBackendTerminationReason.INCOMPATIBLE_CLIENT_VERSION)
                }

                override fun onInvalidProcessRequirements() {
                    callback.onProcessTerminated(StartOnlyBackendTerminationReason.INVALID_PROCESS_REQUIREMENTS)
                }
            },
            true
        )
    }
}

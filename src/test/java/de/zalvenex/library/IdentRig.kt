/*
 * Drives one identification through the library's AuthenticationImpl inside Robolectric, against
 * an IdentificationBackend that holds one session under TOKEN. IdentRig builds an activity, turns
 * the emulated NFC adapter on or off, and points the library at the backend's endpoint and
 * certificate pin. It can also swap in a shorter card search through ShortCardSearch. Every
 * library callback goes to a single Recorder, which appends it as text to events. await() idles
 * the main looper and polls that list, so tests call it after start, presentCard or pin to observe
 * results. close() stops the library and then the backend, so each rig is meant to be used inside
 * use { }.
 */
package de.zalvenex.library

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import de.zalvenex.eid.card.CustomAndroidNFCCardProviderBuilder
import de.zalvenex.library.api.CheckFailedReason
import de.zalvenex.library.api.core.CardProviderFactory
import de.zalvenex.library.api.di.IdentKodeinProviderImpl
import de.zalvenex.library.core.CoreCommunicatorCallback
import de.zalvenex.library.di.KodeinProvider
import org.kodein.di.DI
import org.kodein.di.bindProvider
import de.zalvenex.library.api.RequiredData
import de.zalvenex.library.api.UploadAdditionalDataTerminationReason
import de.zalvenex.library.api.UploadDocumentsError
import de.zalvenex.library.api.UploadTerminationReason
import de.zalvenex.library.api.ZalvenexAuthenticationLibraryConfig
import de.zalvenex.library.api.authentication.AdditionalDataCallback
import de.zalvenex.library.api.authentication.AuthenticationCallback
import de.zalvenex.library.api.authentication.AuthenticationImpl
import de.zalvenex.library.api.authentication.DocumentsCallback
import de.zalvenex.library.api.authentication.Pin
import de.zalvenex.library.api.authentication.PinTerminationReason
import de.zalvenex.library.api.authentication.StartCallback
import de.zalvenex.library.api.authentication.StartTerminationReason
import de.zalvenex.library.api.authentication.document.DocumentBuilder
import de.zalvenex.stubs.servers.IdentificationBackend
import de.zalvenex.stubs.servers.SessionConfig
import devices.EidCard
import devices.NfcTags
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** Records every callback of the library as a short text, in order; one off the main thread is marked "offMain:". */
class Recorder : StartCallback, AuthenticationCallback, AdditionalDataCallback, DocumentsCallback {
    /**
     * Kept in arrival order and never trimmed here. Tests clear it themselves before reusing a
     * rig, because await returns the first matching entry.
     */
    val events = mutableListOf<String>()
    /**
     * Set only by onImagesRequired, so it stays null until the library has asked for document
     * images.
     */
    var builder: DocumentBuilder? = null
    /**
     * Holds the map from the start success callback and stays empty if start never succeeds.
     */
    var certificateInfo: Map<String, String> = emptyMap()

    private fun on(event: String) {
        // A callback delivered on another thread is recorded as, for example, offMain:cardFound.
        // An await("cardFound") would then not match it.
        events += if (Looper.myLooper() == Looper.getMainLooper()) event else "offMain:$event"
    }

    /**
     * Start success. dataToBeRead is turned into a list so its contents print, for example
     * started:IDENTIFICATION:[FamilyNames, ...].
     */
    override fun onSuccess(businessUseCase: String, certificateInfo: HashMap<String, String>, dataToBeRead: Array<String>) {
        this.certificateInfo = certificateInfo
        on("started:$businessUseCase:${dataToBeRead.toList()}")
    }
    /**
     * All four terminated overloads share one text format, so await("terminated") matches
     * whichever phase ended the process.
     */
    override fun onProcessTerminated(reason: StartTerminationReason) { on("terminated:$reason") }
    override fun onProcessTerminated(reason: PinTerminationReason) { on("terminated:$reason") }
    override fun onProcessTerminated(reason: UploadAdditionalDataTerminationReason) { on("terminated:$reason") }
    override fun onProcessTerminated(reason: UploadTerminationReason) { on("terminated:$reason") }
    override fun onError(error: UploadDocumentsError) { on("error:$error") }
    override fun onConnectionTimeout() { on("timeout") }
    override fun onEidCardFound() { on("cardFound") }
    override fun onEidCardLost() { on("cardLost") }
    override fun onEidCardCheckFailed(reason: CheckFailedReason) { on("checkFailed:$reason") }
    override fun onAuthenticationProgress(progress: Int) { on("progress:$progress") }
    override fun onAdditionalDataRequired(requiredData: RequiredData) { on("additionalData:$requiredData") }
    /**
     * Keeps the builder so tests can read requestedImages, requestedFields and
     * allowedDocIdentifiers after imagesRequired.
     */
    override fun onImagesRequired(documentBuilder: DocumentBuilder) { builder = documentBuilder; on("imagesRequired") }
    override fun onReturnUrl(returnUrl: String) { on("returnUrl:$returnUrl") }
    override fun onSuccess(resultToken: String) { on("success:$resultToken") }
    override fun onPinWrong(triesLeft: Int) { on("pinWrong:$triesLeft") }
    override fun onCanRequired() { on("canRequired") }
    override fun onUploadProgress(progress: Int) { on("upload:$progress") }
}

/**
 * An identification against the backend stand-in, with NFC on, from the library's public entry
 * point. Callbacks arrive on the (Robolectric) main thread, which await() runs.
 */
class IdentRig(
    config: SessionConfig = SessionConfig(),
    certHashes: List<String>? = null,
    nfcOn: Boolean = true,
    cardSearchMs: Long? = null
) : AutoCloseable {
    val backend = IdentificationBackend()
    /**
     * Registers the default session under TOKEN. Any other token is unknown to the backend unless
     * a test adds it.
     */
    val session = backend.addSession(TOKEN, config)
    val activity: Activity
    val auth: AuthenticationImpl
    val rec = Recorder()

    init {
        // Comes before the activity is built and before getDefaultAdapter is called. This lets
        // getDefaultAdapter yield an adapter that the later shadowOf calls can configure.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // With nfcOn false the adapter exists but is disabled. The NFC-off test expects start to
        // end with NFC_NOT_ACTIVE before any request reaches the backend.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(nfcOn)
        // Without explicit certHashes the library pins the backend's own certificatePin. Passing
        // another list is how the pinning test makes the start fail.
        val libraryConfig = ZalvenexAuthenticationLibraryConfig(activity, backend.endpoint, certHashes ?: listOf(backend.certificatePin))
        // Only a non-null cardSearchMs replaces the DI provider. Otherwise the library's default
        // wiring is used.
        auth = if (cardSearchMs == null) AuthenticationImpl(libraryConfig) else AuthenticationImpl(libraryConfig, ShortCardSearch(cardSearchMs))
    }

    /**
     * Callbacks go to rec, so follow this call with await to see the outcome.
     */
    fun start(token: String = TOKEN) = auth.start(token, rec, null)

    /** Puts an eID card stand-in on the reader; retryCounter 1 is a suspended PIN, 0 a blocked card. */
    fun presentCard(
        documentSignerNumber: Long = 100,
        documentType: String = "ID",
        retryCounter: Int = 3,
        deactivated: Boolean = false,
        loseAfterApdus: Int = -1
    ) {
        // The chip is built from the card model and then adjusted before dispatch, so the settings
        // apply from the first exchange.
        val chip = EidCard(documentSignerNumber = documentSignerNumber, documentType = documentType).chip()
        // The card-lost test passes 4 here and expects CARD_LOST. Every other test keeps the
        // default -1.
        chip.takeAwayAfter(loseAfterApdus)
        chip.pinRetryCounter = retryCounter
        chip.pinDeactivated = deactivated
        // Delivers the tag through the shadow adapter, as if a card had been tapped.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(NfcTags.tag(chip))
    }

    /**
     * Wraps the digits in a Pin. Every successful test uses 1, 2, 3, 4, 5, 6 with cards from
     * presentCard.
     */
    fun pin(vararg digits: Int) = auth.pinAuthentication(Pin(digits), rec)

    /** Runs the main thread until an event starting with prefix arrives; returns it. */
    fun await(prefix: String, timeoutMs: Long = 30_000): String {
        // Uses a wall-clock deadline, so the 30 s default bounds real time, including the
        // library's worker threads, not looper time.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Idling first runs everything posted to the main looper, where callbacks land, before
            // the list is checked.
            shadowOf(Looper.getMainLooper()).idle()
            // Returns the earliest matching entry, not the newest. Awaiting the same prefix again
            // returns the old event unless events was cleared.
            rec.events.firstOrNull { it.startsWith(prefix) }?.let { return it }
            // A short sleep gives worker threads time for network or card work between looper
            // passes.
            Thread.sleep(5)
        }
        fail("no '$prefix' within ${timeoutMs}ms; events: ${rec.events}")
        // JUnit's fail returns Unit, not Nothing, so this throw is needed to satisfy the String
        // return type.
        error("unreachable")
    }

    override fun close() {
        auth.stop()
        backend.close()
    }

    /** The library's own DI, with a card search that gives up after searchMs instead of six minutes. */
    private class ShortCardSearch(private val searchMs: Long, private val inner: KodeinProvider = IdentKodeinProviderImpl()) :
        KodeinProvider by inner {
        /**
         * Builds on the DI that the wrapped provider sets up and replaces only the
         * CardProviderFactory binding.
         */
        override fun setup(aalConfig: ZalvenexAuthenticationLibraryConfig, coreCommunicatorCallback: CoreCommunicatorCallback) = DI {
            // allowOverride is required, or Kodein would reject the overriding CardProviderFactory
            // binding below.
            extend(inner.setup(aalConfig, coreCommunicatorCallback), allowOverride = true)
            bindProvider<CardProviderFactory>(overrides = true) {
                object : CardProviderFactory {
                    /**
                     * Each create builds a fresh provider for the activity. It uses fixed short
                     * timings: search ends after searchMs, presence checks start after 100 ms,
                     * IsoDep times out after 1000 ms and removal is checked every 20 ms.
                     */
                    override fun create(activity: Activity, onNfcNotActivated: () -> Unit) =
                        CustomAndroidNFCCardProviderBuilder().activity(activity).searchTimeoutMs(searchMs).presenceCheckDelayMs(100)
                            .isoDepTimeoutMs(1000).removalCheckIntervalMs(20).build()
                }
            }
        }
    }

    companion object {
        /**
         * The default session's mobile token, shared by the backend session and start().
         */
        const val TOKEN = "mobile-token"
    }
}

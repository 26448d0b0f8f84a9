/*
 * Runs an identification against the backend, which use closes when the test ends. A session is
 * registered for a mobile token, an activity with an enabled NFC adapter is built, and the library
 * is started with that token. Its start callback starts PIN authentication and then puts an eID
 * card on the reader. The test thread pumps the main looper until a terminal callback sets
 * finished or a minute passes, then stops the library.
 */
package de.zalvenex.library

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import de.zalvenex.library.api.CheckFailedReason
import de.zalvenex.library.api.RequiredData
import de.zalvenex.library.api.ZalvenexAuthenticationLibraryConfig
import de.zalvenex.library.api.authentication.AuthenticationCallback
import de.zalvenex.library.api.authentication.AuthenticationImpl
import de.zalvenex.library.api.authentication.Pin
import de.zalvenex.library.api.authentication.PinTerminationReason
import de.zalvenex.library.api.authentication.StartCallback
import de.zalvenex.library.api.authentication.StartTerminationReason
import de.zalvenex.library.api.authentication.document.DocumentBuilder
import de.zalvenex.stubs.servers.IdentificationBackend
import de.zalvenex.stubs.servers.SessionConfig
import devices.EidCard
import devices.NfcTags
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * An identification from a mobile token to the result token: the backend stand-in holds a session for the
 * mobile token, the library starts it, shows what the service will read, and authenticates with the PIN of
 * the eID card stand-in on the NFC reader.
 */
@RunWith(RobolectricTestRunner::class)
class IdentificationExample {
    @Test
    fun identify() = IdentificationBackend().use { backend ->
        backend.addSession("mobile-token-4711", SessionConfig(returnUrl = "bankapp://identified"))
        // Hardware must be marked present before getDefaultAdapter is called; the NFC feature and
        // enabled state are set too, so the activity has a default adapter that reports enabled.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity)).apply { setEnabled(true) }

        // The library is pointed at the backend's endpoint and pinned to its certificate.
        val library = AuthenticationImpl(ZalvenexAuthenticationLibraryConfig(activity, backend.endpoint, listOf(backend.certificatePin)))
        // Set only by the terminal callbacks: connection timeout, process termination and success;
        // the other callbacks just print.
        var finished = false
        val authenticationCallback = object : AuthenticationCallback {
            override fun onEidCardFound() = println("eID card found")
            override fun onEidCardLost() = println("eID card lost")
            override fun onEidCardCheckFailed(reason: CheckFailedReason) = println("card check failed: $reason")
            override fun onAuthenticationProgress(progress: Int) = println("progress $progress %")
            override fun onAdditionalDataRequired(requiredData: RequiredData) = println("additional data required: $requiredData")
            override fun onImagesRequired(documentBuilder: DocumentBuilder) = println("document images required")
            override fun onReturnUrl(returnUrl: String) = println("return URL: $returnUrl")
            override fun onPinWrong(triesLeft: Int) = println("wrong PIN, $triesLeft tries left")
            override fun onCanRequired() = println("CAN required")
            override fun onConnectionTimeout() = println("timeout").also { finished = true }
            override fun onProcessTerminated(reason: PinTerminationReason) = println("terminated: $reason").also { finished = true }
            override fun onSuccess(resultToken: String) = println("result token: $resultToken").also { finished = true }
        }
        library.start("mobile-token-4711", object : StartCallback {
            override fun onSuccess(businessUseCase: String, certificateInfo: HashMap<String, String>, dataToBeRead: Array<String>) {
                println("started: $businessUseCase, service $certificateInfo, reads ${dataToBeRead.toList()}")
                // The digits 1 to 6 match the card's PIN "123456", and the tag is dispatched only
                // after pinAuthentication has been called.
                library.pinAuthentication(Pin(intArrayOf(1, 2, 3, 4, 5, 6)), authenticationCallback)
                nfc.dispatchTagDiscovered(NfcTags.tag(EidCard(pin = "123456").chip()))
            }

            override fun onProcessTerminated(reason: StartTerminationReason) = println("start terminated: $reason").also { finished = true }
            override fun onConnectionTimeout() = println("timeout").also { finished = true }
        }, null)

        // Wall-clock limit of 60 000 ms; each turn idles the main looper so posted callbacks run,
        // then sleeps 10 ms to let other threads work.
        val end = System.currentTimeMillis() + 60_000
        while (!finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Reached on success, failure or timeout alike.
        library.stop()
    }
}

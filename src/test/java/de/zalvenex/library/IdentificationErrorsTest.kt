/*
 * Runs failure paths of a full identification through IdentRig under Robolectric, with ChipIsoDep
 * shadowing card I/O and Conscrypt switched off. Each test sets up a backend session or a card
 * state and drives start, card and PIN as a user would. It then asserts on the recorder's text,
 * mostly the reason in terminated:<reason>. Calls made in the wrong order are expected to throw
 * synchronously instead of calling back. Tests that reuse one rig clear events or stop the library
 * between runs so that await and single() see only the latest outcome.
 */
package de.zalvenex.library

import de.zalvenex.library.api.Can
import de.zalvenex.library.api.WrongAdditionalDataProvidedException
import de.zalvenex.library.api.authentication.DocumentUploadNotYetEnabledException
import de.zalvenex.library.api.authentication.PinAuthenticationNotSucceededException
import de.zalvenex.library.api.authentication.StartNotSucceededException
import de.zalvenex.library.api.authentication.UploadDocumentFeatureNotEnabledException
import de.zalvenex.library.api.network.RestCallerImpl
import de.zalvenex.library.network.model.RefreshAddress
import de.zalvenex.stubs.servers.DocumentFeature
import de.zalvenex.stubs.servers.SessionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import devices.ChipIsoDep
import android.nfc.NfcAdapter
import devices.NfcTags
import devices.Passport
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChipIsoDep::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
class IdentificationErrorsTest {
    /**
     * A session feature that asks for ID document images. documentUploadErrors copies it with
     * tries = 0.
     */
    private val images = DocumentFeature(documents = listOf("ID"))

    /**
     * Clears events first so that single() sees only this start's outcome. Then stops the library
     * so the next start begins afresh.
     */
    private fun IdentRig.startFails(token: String) {
        rec.events.clear()
        start(token)
        await("terminated")
        auth.stop()
    }

    @Test
    fun startErrorsReachTheStartCallback(): Unit = IdentRig().use { rig ->
        rig.backend.addSession("used-up", SessionConfig(tcTokenTries = 0))
        rig.backend.addSession("can", SessionConfig(accessType = "CAN"))
        rig.backend.addSession("photo-only", SessionConfig(completionConditions = listOf(listOf("DOCUMENT_IMAGES"))))
        rig.backend.addSession("contradicting", SessionConfig(document = DocumentFeature(documents = listOf("ID"), documentsExcludes = listOf("ID"))))
        // Maps each token to its expected start reason. The cases are an unregistered token, a
        // session with no tries left, and three sessions whose requirements are rejected: CAN
        // access, images as the only completion condition, and ID both allowed and excluded.
        val expected = mapOf(
            "unknown" to "INVALID_MOBILE_TOKEN", "used-up" to "NEW_MOBILE_TOKEN_NEEDED", "can" to "INVALID_PROCESS_REQUIREMENTS",
            "photo-only" to "INVALID_PROCESS_REQUIREMENTS", "contradicting" to "INVALID_PROCESS_REQUIREMENTS"
        )
        expected.forEach { (token, reason) ->
            rig.startFails(token)
            // The token is the assertion message, so a failure names the session that misbehaved.
            assertEquals(token, "terminated:$reason", rig.rec.events.single())
        }
        // From here the backend refuses every client, so even the valid TOKEN ends in
        // INCOMPATIBLE_CLIENT_VERSION.
        rig.backend.acceptsClient = { false }
        rig.startFails(IdentRig.TOKEN)
        assertEquals("terminated:INCOMPATIBLE_CLIENT_VERSION", rig.rec.events.single())
    }

    @Test
    fun startFailsOnPinningTimeoutAndNfcOff() {
        // Pins a fixed hash in place of the backend's own, and the test expects pinning to fail.
        IdentRig(certHashes = listOf("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")).use { rig ->
            rig.start()
            assertEquals("terminated:CERTIFICATE_PINNING_FAILED", rig.await("terminated"))
        }
        IdentRig(nfcOn = false).use { rig ->
            rig.start()
            assertEquals("terminated:NFC_NOT_ACTIVE", rig.await("terminated"))
            // With NFC off the start ends before any request is sent, so the backend has logged
            // nothing.
            assertEquals(0, rig.backend.received.size)
        }
        // CONNECTION_TIMEOUT_IN_SECONDS is a mutable global, so it is saved here and restored in
        // finally. Otherwise later tests would run with 1 s.
        val timeout = RestCallerImpl.CONNECTION_TIMEOUT_IN_SECONDS
        RestCallerImpl.CONNECTION_TIMEOUT_IN_SECONDS = 1
        try {
            IdentRig().use { rig ->
                rig.backend.responseDelayMs = 2500
                rig.start()
                rig.await("timeout")
            }
        } finally {
            RestCallerImpl.CONNECTION_TIMEOUT_IN_SECONDS = timeout
        }
    }

    @Test
    fun wrongPinTellsTriesLeftThenSucceeds(): Unit = IdentRig().use { rig ->
        assertThrows(StartNotSucceededException::class.java) { rig.pin(1, 2, 3, 4, 5, 6) }
        rig.start()
        rig.await("started")
        rig.presentCard()
        rig.pin(9, 9, 9, 9, 9, 9)
        // One wrong PIN, starting from the default counter of 3, leaves 2 tries.
        assertEquals("pinWrong:2", rig.await("pinWrong"))
        rig.pin(1, 2, 3, 4, 5, 6)
        rig.await("success:")
    }

    @Test
    fun suspendedPinUsesTheCan(): Unit = IdentRig().use { rig ->
        rig.start()
        rig.await("started")
        // Counter 1 is a suspended PIN. The CAN is set before the PIN call, and the run is
        // expected to succeed.
        rig.presentCard(retryCounter = 1)
        rig.auth.setCan(Can(intArrayOf(5, 0, 0, 5, 4, 0)))
        rig.pin(1, 2, 3, 4, 5, 6)
        rig.await("success:")
    }

    @Test
    fun cardStatesEndThePinAuthentication() {
        // Each card state gets a fresh rig with a 1.5 s card search, so a lost card ends the run
        // without the default long search.
        mapOf<String, IdentRig.() -> Unit>(
            "CARD_BLOCKED" to { presentCard(retryCounter = 0) },
            "CARD_DEACTIVATED" to { presentCard(deactivated = true) },
            "CARD_LOST" to { presentCard(loseAfterApdus = 4) }
        ).forEach { (reason, present) ->
            IdentRig(cardSearchMs = 1500).use { rig ->
                rig.start()
                rig.await("started")
                rig.present()
                rig.pin(1, 2, 3, 4, 5, 6)
                assertEquals("terminated:$reason", rig.await("terminated"))
            }
        }
    }

    @Test
    fun anotherChipIsNoEidCardThenTheEidCardSucceeds(): Unit = IdentRig(SessionConfig(returnUrl = "app://done")).use { rig ->
        rig.start()
        rig.await("started")
        // A passport chip with extended length is presented first. The library reports NO_EID_CARD
        // and keeps waiting, so the eID card presented afterwards still succeeds.
        val passport = Passport().chip().apply { extendedLengthSupported = true }
        shadowOf(NfcAdapter.getDefaultAdapter(rig.activity)).dispatchTagDiscovered(NfcTags.tag(passport))
        rig.pin(1, 2, 3, 4, 5, 6)
        rig.await("checkFailed:NO_EID_CARD")
        rig.presentCard()
        rig.await("success:")
        // The return URL callback comes right before success, as the last two events.
        assertEquals(listOf("returnUrl:app://done", "success:${rig.session.resultToken}"), rig.rec.events.takeLast(2))
    }

    @Test
    fun backendRefusesTheEidResult() {
        // Backend refusals after a correct PIN: an expired eID result, accepted document types
        // that exclude ID, and document images allowed only for AR and TP while the card is ID.
        mapOf(
            SessionConfig(eidResultValidityMs = 0) to "EID_SESSION_EXPIRED",
            SessionConfig(acceptedDocumentTypes = listOf("AR")) to "EID_INVALID",
            SessionConfig(document = DocumentFeature(documents = listOf("AR", "TP"))) to "DOCUMENT_NOT_ALLOWED"
        ).forEach { (config, reason) ->
            IdentRig(config).use { rig ->
                rig.start()
                rig.await("started")
                rig.presentCard()
                rig.pin(1, 2, 3, 4, 5, 6)
                assertEquals("terminated:$reason", rig.await("terminated"))
            }
        }
        IdentRig().use { rig ->
            rig.start()
            rig.await("started")
            // No card is presented, so the library is still waiting when the refresh address is
            // injected below.
            rig.pin(1, 2, 3, 4, 5, 6)
            // A refresh address whose eID result has an error: none was transmitted for the session.
            rig.auth.onRefreshAddressDetermined(RefreshAddress(URL("${rig.backend.endpoint}refresh/${rig.session.mobileSessionToken}")), null)
            assertEquals("terminated:EID_AUTHENTICATE_ERROR", rig.await("terminated"))
        }
    }

    @Test
    fun stopWhileThePinIsAwaitedAllowsANewStart(): Unit = IdentRig().use { rig ->
        rig.start()
        rig.await("started")
        // Stops mid-flow. Clearing events lets the second await("started") see only the new start.
        rig.auth.stop()
        rig.rec.events.clear()
        rig.start()
        rig.await("started")
        rig.presentCard()
        rig.pin(1, 2, 3, 4, 5, 6)
        rig.await("success:")
    }

    @Test
    fun additionalDataErrors(): Unit = IdentRig(SessionConfig(enterDefectFields = true, defectTries = 0)).use { rig ->
        assertThrows(StartNotSucceededException::class.java) { rig.auth.uploadAdditionalData("Muster", null, rig.rec) }
        // Before this start, uploading additional data throws StartNotSucceededException. Between
        // start and a successful PIN it throws PinAuthenticationNotSucceededException.
        rig.start()
        rig.await("started")
        assertThrows(PinAuthenticationNotSucceededException::class.java) { rig.auth.uploadAdditionalData("Muster", null, rig.rec) }
        rig.presentCard(documentSignerNumber = 100, documentType = "ID")
        rig.pin(1, 2, 3, 4, 5, 6)
        rig.await("additionalData")
        // Signer 100 with ID requires only BIRTH_NAME, so also passing a nationality throws before
        // anything is sent.
        assertThrows(WrongAdditionalDataProvidedException::class.java) { rig.auth.uploadAdditionalData("Muster", "D", rig.rec) }
        rig.auth.uploadAdditionalData("Muster", null, rig.rec)
        // The session allows 0 defect tries, so even the correct upload is expected to end in
        // GENERAL_HTTP_ERROR.
        assertEquals("terminated:GENERAL_HTTP_ERROR", rig.await("terminated"))
    }

    @Test
    fun documentUploadErrors() {
        IdentRig().use { rig ->
            rig.start()
            rig.await("started")
            // The session has no document feature, so uploadDocuments throws at once.
            assertThrows(UploadDocumentFeatureNotEnabledException::class.java) { rig.auth.uploadDocuments(TestDocument("ID", emptyMap(), emptyList()), rig.rec) }
        }
        IdentRig(SessionConfig(completionConditions = listOf(listOf("EID", "DOCUMENT_IMAGES")), document = images.copy(tries = 0))).use { rig ->
            rig.start()
            rig.await("started")
            // The feature is on but the eID step is still pending, so an upload before
            // imagesRequired throws.
            assertThrows(DocumentUploadNotYetEnabledException::class.java) { rig.auth.uploadDocuments(TestDocument("ID", emptyMap(), emptyList()), rig.rec) }
            rig.presentCard()
            rig.pin(1, 2, 3, 4, 5, 6)
            rig.await("imagesRequired")
            // With tries = 0 the test expects the upload to end the process with
            // NEW_MOBILE_TOKEN_NEEDED.
            rig.auth.uploadDocuments(TestDocument("ID", emptyMap(), listOf(de.zalvenex.library.document.IdImage("FRONT", ByteArray(100)))), rig.rec)
            assertEquals("terminated:NEW_MOBILE_TOKEN_NEEDED", rig.await("terminated"))
        }
    }
}

/*
 * Exercises GoogleWalletModule through the React host against a Wallet obtained for the launched
 * activity. tokenize, pushTokenize and pushTokenizeUapp start a wallet screen for a result. Their
 * promises settle only after that result is delivered back to the activity. Query calls answer
 * from the tokens the wallet holds. The helpers keep the order the module needs: call, run the
 * main looper, then close the pending screen. Further tests cover pushTokenizeUapp against a local
 * HTTPS server, the exported constants, empty-wallet answers, rejected screens and the
 * missing-activity case.
 */
package com.drareno

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.PromiseImpl
import com.google.android.gms.tapandpay.Wallet
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreProvider
import standin.WalletApiServer
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class GoogleWalletModuleTest {
    private val card = mapOf("cardNetwork" to 3, "tokenProvider" to 3, "displayName" to "Visa Debit", "lastDigits" to "4242")
    private val user = mapOf("address" to "Hauptstr. 1", "countryCode" to "DE", "city" to "Berlin",
        "name" to "Erika Muster", "phoneNumber" to "+49301234", "postalCode" to "10115")
    /**
     * Both are created again by startActivity before each test.
     */
    private lateinit var activity: MainActivity
    private lateinit var wallet: Wallet

    @Before
    fun startActivity() {
        activity = launch()
        wallet = Wallet.of(activity)
    }

    /**
     * Idling the main looper lets work the module posted run before the promise is read. A promise
     * whose screen is still open stays pending.
     */
    private fun call(method: String, vararg args: Any?): PromiseImpl {
        val promise = host.call("GoogleWalletModule", method, *args)!!
        idle()
        return promise
    }

    /** The user finishes the wallet's screen that the module started for requestCode; its result goes back to the activity. */
    private fun finishScreen(requestCode: Int, resultCode: Int = Activity.RESULT_OK) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        // closeScreen gives the result code and data the wallet screen returns, and receiveResult
        // delivers them as the answer to the started intent.
        val result = wallet.closeScreen(resultCode)
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultData)
    }

    /**
     * Adds the test card and returns the token id the promise resolved with, which later queries
     * use.
     */
    private fun pushTokenize(): String {
        val promise = call("pushTokenize", "opaque-card-1", user, card)
        finishScreen(3)
        return (promise.value as Map<*, *>)["tokenId"] as String
    }

    @Test
    fun constantsNameTheCodesAndTokenStates() {
        assertEquals(mapOf("RESULT_CANCELED" to 0, "TAP_AND_PAY_TOKEN_NOT_FOUND" to 15003, "TAP_AND_PAY_NO_ACTIVE_WALLET" to 15002,
            "TOKEN_STATE_UNTOKENIZED" to 1, "TOKEN_STATE_PENDING" to 2, "TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION" to 3,
            "TOKEN_STATE_SUSPENDED" to 4, "TOKEN_STATE_ACTIVE" to 5, "TOKEN_STATE_FELICA_PENDING_PROVISIONING" to 6),
            (host.modules["GoogleWalletModule"] as GoogleWalletModule).constants)
    }

    @Test
    fun tokenizeResolvesTheIssuerTokenIdOfTheWalletScreen() {
        val promise = call("tokenize", card + ("tokenReferenceId" to "token-7"))
        // peek leaves the started screen queued, so finishScreen can still take it.
        val screen = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals("Visa Debit", screen.getStringExtra("displayName"))
        finishScreen(2)
        // tokenId echoes the tokenReferenceId passed in. code is the screen's result code as a
        // string, and RESULT_OK is -1.
        assertEquals(mapOf("tokenId" to "token-7", "code" to "-1"), promise.value)
    }

    @Test
    fun pushTokenizeHandsTheOpaqueCardToTheWallet() {
        val tokenId = pushTokenize()
        // The opaque card string reaches the wallet as its raw bytes under the issued token id.
        assertArrayEquals("opaque-card-1".toByteArray(), wallet.opaqueCards(tokenId).opaquePaymentCard)
    }

    @Test
    fun pushTokenizeUappSignsInAndFetchesTheOpaqueCards() {
        // An RSA device key and a certificate made by the server helper go into the Android key
        // store before the sign-in is exercised.
        AndroidKeyStoreProvider.install()
        val device = WalletApiServer.rsaKeyPair()
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.setEntry("com.nexobank.wallet",
            KeyStore.PrivateKeyEntry(device.private, arrayOf(WalletApiServer.certificate(device, "com.nexobank.wallet"))), null)
        WalletApiServer(443).use { server ->
            HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory())
            val promise = call("pushTokenizeUapp", WalletApiServer.OPC_URL, user, card)
            finishScreen(3)
            val tokenId = (promise.value as Map<*, *>)["tokenId"] as String
            val cards = wallet.opaqueCards(tokenId)
            // The Google opaque card is Base64-encoded JSON. Its walletId and deviceId must match
            // what the two id queries return.
            val googleOpc = JSONObject(String(Base64.getDecoder().decode(cards.googleOpaquePaymentCard)))
            assertEquals(call("getActiveWalletId").value, googleOpc.getString("walletId"))
            assertEquals(call("getStableHardwareId").value, googleOpc.getString("deviceId"))
            assertTrue(cards.opaquePaymentCard.isNotEmpty())

            // A server that fails (here: an unknown opaque-card URL) fails the credentials, so the wallet adds nothing.
            val failing = call("pushTokenizeUapp", WalletApiServer.OPC_URL + "-missing", user, card)
            finishScreen(3)
            assertEquals("E_ADDING_FAILED", failing.code)
            // Only the first call added a token, so the failed call leaves exactly one.
            assertEquals(1, (call("listTokens").value as List<*>).size)
        }
    }

    @Test
    fun walletAnswersForItsTokens() {
        val tokenId = pushTokenize()
        assertEquals(true, call("isTokenized", card).value)
        assertEquals(mapOf("tokenStateInt" to 5, "isSelected" to true),
            call("getTokenStatus", mapOf("tokenProvider" to 3, "tokenReferenceId" to tokenId)).value)
        assertTrue((call("getActiveWalletId").value as String).isNotEmpty())
        assertEquals(listOf(mapOf("lastDigits" to "4242", "tokenRef" to tokenId, "tokenState" to 5)), call("listTokens").value)

        // Two calls at once: each answer goes to its own caller.
        val walletId = host.call("GoogleWalletModule", "getActiveWalletId")!!
        val hardwareId = host.call("GoogleWalletModule", "getStableHardwareId")!!
        idle()
        // Both promises were issued before idling; matching them against one-at-a-time answers
        // shows neither answer went to the other caller.
        assertEquals(listOf(call("getActiveWalletId").value, call("getStableHardwareId").value), listOf(walletId.value, hardwareId.value))
    }

    @Test
    fun emptyWalletAnswersNotFound() {
        // With no tokens, token queries reject under the constant names, listTokens resolves
        // empty, and a hardware id is still returned.
        assertEquals(false, call("isTokenized", card).value)
        assertEquals("TAP_AND_PAY_TOKEN_NOT_FOUND", call("getTokenStatus", mapOf("tokenProvider" to 3, "tokenReferenceId" to "x")).code)
        assertEquals("TAP_AND_PAY_NO_ACTIVE_WALLET", call("getActiveWalletId").code)
        assertEquals(emptyList<Any>(), call("listTokens").value)
        assertTrue((call("getStableHardwareId").value as String).isNotEmpty())
    }

    @Test
    fun screensThatDoNotAddACardReject() {
        val cancelled = call("tokenize", card)
        finishScreen(2, Activity.RESULT_CANCELED)
        assertEquals("E_ADDING_CANCELLED", cancelled.code)

        val failed = call("pushTokenize", "opaque-card-1", user, card)
        val screen = shadowOf(activity).nextStartedActivityForResult
        // RESULT_FIRST_USER is 1, so the rejection message carries the raw result code.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_FIRST_USER, null)
        assertEquals("E_ADDING_FAILED" to "1", failed.code to failed.message)

        val cancelledWithData = call("pushTokenize", "opaque-card-1", user, card)
        val cancelledScreen = shadowOf(activity).nextStartedActivityForResult
        // For pushTokenize, a cancel that carries an intent is reported as a failure with result
        // code 0, and no token is added.
        shadowOf(activity).receiveResult(cancelledScreen.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals("E_ADDING_FAILED" to "0", cancelledWithData.code to cancelledWithData.message)
        assertFalse(call("isTokenized", card).value as Boolean)
    }

    @Test
    fun everyMethodNeedsAnActivity() {
        // With no current activity, every method rejects the same way, including the queries that
        // open no screen.
        host.reactApplicationContext.setCurrentActivity(null)
        val status = mapOf("tokenProvider" to 3, "tokenReferenceId" to "x")
        listOf(call("tokenize", card), call("pushTokenize", "opc", user, card), call("pushTokenizeUapp", WalletApiServer.OPC_URL, user, card),
            call("isTokenized", card), call("getTokenStatus", status), call("getActiveWalletId"), call("getStableHardwareId"),
            call("listTokens")).forEach { assertEquals("E_NO_ACTIVITY", it.code) }
    }
}

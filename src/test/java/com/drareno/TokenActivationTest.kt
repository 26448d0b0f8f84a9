/*
 * Checks token activation started by a wallet app. A Base64 JSON request from the expected caller
 * becomes a URL-encoded deep link. That link is sent to JS as a url event and set as the
 * activity's data. finishActivation or a back press sets the response and result, and the activity
 * finishes after the looper advances. A wrong caller or unreadable payload is cancelled, while
 * another action is ignored.
 */
package com.drareno

import android.app.Activity
import android.content.Intent
import android.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TokenActivationTest {
    private val wallet = "com.google.android.gms"
    private val json = """{"panReferenceID":"p&1","tokenReferenceID":"t 2","panLast4":"4242","tokenRequestorID":"r=3"}"""

    /**
     * Carries the JSON as Base64 without line breaks in EXTRA_TEXT, as the wallet sends it.
     */
    private fun a2a(text: String) = Intent(TokenActivationHandler.ACTION_TOKEN_ACTIVATION)
        .putExtra(Intent.EXTRA_TEXT, Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP))

    private fun active() = host.call("TokenActivationModule", "isTokenActivationActive")!!.value

    private fun response(activity: Activity) =
        shadowOf(activity).resultIntent?.getStringExtra("BANKING_APP_ACTIVATION_RESPONSE")

    /** The process kill after a result resets this in the app; the test JVM keeps it. */
    @After
    fun clearPending() {
        TokenActivationHandler::class.java.getDeclaredField("hasPendingTokenActivationResult")
            .apply { isAccessible = true }.setBoolean(null, false)
    }

    @Test
    fun walletRequestBecomesDeepLinkAndFinishActivationApproves() {
        val activity = launch(a2a(json), wallet)
        // Each JSON value becomes a URL-encoded query parameter: & is %26, a space %20 and = %3D.
        val url = "nexo://card/token-activation?panReferenceID=p%261&tokenReferenceID=t%202&panLast4=4242&tokenRequestorID=r%3D3"
        assertEquals(listOf(mapOf("url" to url)), events("url"))
        assertEquals(url, activity.intent.dataString)
        assertEquals(true, active())

        host.call("TokenActivationModule", "finishActivation", "approved", null)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("approved", response(activity))
        assertEquals(false, active())
        // Advancing the looper 300 ms lets delayed work run before isFinishing is checked.
        idle(300)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backPressDeclines() {
        val activity = launch(a2a(json), wallet)
        // Back press answers declined with RESULT_CANCELED and clears the active flag.
        activity.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("declined", response(activity))
        assertEquals(false, active())
        idle(600)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherCallerOrBadPayloadIsCancelledAndOtherActionIgnored() {
        for (activity in listOf(launch(a2a(json), "com.example.other"), launch(a2a("not json"), wallet))) {
            idle(300)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
            assertTrue(activity.isFinishing)
        }
        assertEquals(emptyList<Any>(), events("url"))

        // Clears the pending flag the launches above may have set, since @After runs only when the
        // test ends.
        clearPending()
        val other = launch(a2a(json).setAction(Intent.ACTION_MAIN), wallet)
        idle(600)
        assertEquals(emptyList<Any>(), events("url"))
        assertNull(shadowOf(other).resultIntent)
        assertFalse(other.isFinishing)
        assertEquals(false, active())
    }
}

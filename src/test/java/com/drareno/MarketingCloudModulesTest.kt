/*
 * Checks the two Marketing Cloud bridge modules against the SDK and reads the effects back from
 * getSDKState's JSON. Requesting permissions resolves the push token. Registration follows the
 * system notification setting. An in-app message is held while display is off and shown once
 * allowed. Inbox opens are tracked only for known messages. Profile updates keep only string
 * values.
 */
package com.drareno

import android.app.NotificationManager
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.iam.InAppMessage
import com.salesforce.marketingcloud.messages.inbox.InboxMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarketingCloudModulesTest {
    private val notificationsModule get() = host.modules["MarketingCloudNotificationsModule"] as MarketingCloudNotificationsModule

    private fun notifications(method: String, vararg args: Any?) = host.call("MarketingCloudNotificationsModule", method, *args)

    /**
     * Hands the SDK instance to the action, so tests can drive its message managers directly.
     */
    private fun sdk(action: (MarketingCloudSdk) -> Unit) = MarketingCloudSdk.requestSdk { action(it) }

    /** The SDK's state as getSDKState hands it to JS. */
    private fun sdkState(): JSONObject =
        JSONObject(host.call("MarketingCloudPreferencesModule", "getSDKState")!!.value as String)

    @Test
    fun requestNotificationPermissionsResolvesPushToken() {
        val token = notifications("requestNotificationPermissions")!!.value as String
        assertTrue(token.isNotBlank())
        assertEquals(token, sdkState().getJSONObject("push").getString("pushToken"))
    }

    @Test
    fun registeredForRemoteNotificationsFollowsTheNotificationSetting() {
        assertEquals(true, notifications("isRegisteredForRemoteNotifications")!!.value)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(false, notifications("isRegisteredForRemoteNotifications")!!.value)
    }

    @Test
    fun inAppMessageIsHeldUntilAllowedAndClosingItIsReported() {
        // The state holds an explicit null when nothing is shown, which opt returns as
        // JSONObject.NULL.
        val shown = { sdkState().getJSONObject("push").opt("inAppMessage") }
        notifications("setCanShowInAppNotifications", false)
        sdk { it.inAppMessageManager.receive(InAppMessage("m1")) }
        assertEquals(JSONObject.NULL, shown())
        // While display is off, the module stores the message id so it can show the message later.
        assertEquals("m1", notificationsModule.storedNotificationId)

        notifications("setCanShowInAppNotifications", true)
        assertEquals("m1", shown())

        sdk { it.inAppMessageManager.close() }
        // Closing emits one event with null data and clears the stored id.
        assertEquals(listOf(null), events("marketingNotificationClosed"))
        assertNull(notificationsModule.storedNotificationId)
        assertEquals(JSONObject.NULL, shown())
    }

    @Test
    fun trackInboxOpenedTracksOnlyAKnownMessage() {
        sdk { it.inboxMessageManager.messages.add(InboxMessage("i1")) }
        // Unknown, blank, empty and null ids are all ignored; only i1, present in the inbox, is
        // recorded.
        for (id in listOf("i2", " ", "", null, "i1")) notifications("trackInboxOpened", id)
        assertEquals("[\"i1\"]", sdkState().getJSONObject("push").getJSONArray("inboxOpened").toString())
    }

    @Test
    fun setProfileAttributesSendsOnlyStringValuesAndNothingWhenNoneRemain() {
        // Only the string entry is sent. The next call has nothing left after filtering and the
        // last is empty, so neither adds an update.
        host.call("MarketingCloudPreferencesModule", "setProfileAttributes", mapOf("a" to "x", "n" to 1))
        host.call("MarketingCloudPreferencesModule", "setProfileAttributes", mapOf("n" to 1))
        host.call("MarketingCloudPreferencesModule", "setProfileAttributes", emptyMap<String, Any>())
        val state = sdkState()
        assertEquals("SUCCESS", state.getString("initStatus"))
        assertEquals("[{\"a\":\"x\"}]", state.getJSONObject("identity").getJSONArray("profileUpdates").toString())
    }
}

/*
 * Feeds remote messages to MessagingService and follows the notification it posts. A payload with
 * the _mc key posts a notification whose tap opens MainActivity, and other payloads post nothing.
 * On a cold start the tapped payload reaches getInitialNotification once. A tap on a running
 * activity emits a foreground or background opened event instead.
 */
package com.drareno

import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingPushTest {
    private val payload = mapOf("_mc" to "1", "title" to "Nexo", "alert" to "Your card is ready")
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun receive(data: Map<String, String>) {
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build()
        // Builds and creates the service as the system would before delivering the message.
        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(message)
    }

    /** The intent the posted notification opens when tapped. */
    private fun tap(): Intent = shadowOf(notifications.single().contentIntent).savedIntent

    @Test
    fun marketingCloudPushPostsNotificationThatOpensMainActivity() {
        receive(payload)
        assertEquals(MainActivity::class.java.name, tap().component!!.className)
        // The notification text is the payload's alert value.
        assertEquals("Your card is ready", notifications.single().extras.getString("android.text"))
    }

    @Test
    fun otherPushPostsNothing() {
        receive(mapOf("title" to "Nexo", "alert" to "Hi"))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun coldStartHandsTheTappedNotificationToJsOnce() {
        receive(payload)
        launch(tap())
        assertEquals(payload, host.call("MarketingCloudNotificationsModule", "getInitialNotification")!!.value)
        // The first read consumes the initial notification, so a second read returns null.
        assertNull(host.call("MarketingCloudNotificationsModule", "getInitialNotification")!!.value)
    }

    @Test
    fun warmStartSendsOpenedEventForegroundOrBackground() {
        receive(payload)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(tap())
        assertEquals(listOf(payload), events("notificationOpenedForeground"))

        // After pause and stop, the same tap counts as background, and the foreground list keeps
        // its single entry.
        controller.pause().stop().newIntent(tap())
        assertEquals(listOf(payload), events("notificationOpenedBackground"))
        assertEquals(1, events("notificationOpenedForeground").size)
        // A tap on a running activity never becomes the initial notification.
        assertNull(host.call("MarketingCloudNotificationsModule", "getInitialNotification")!!.value)
    }
}

/*
 * Main React Native Navigation activity that sets up layout direction and theme and sends launch
 * intents on to the notification and token-activation handlers. onCreate stores a notification
 * that came with the launch intent as the initial one, while onNewIntent forwards one arriving
 * later to the JS module as an opened event. Both paths pass the intent to TokenActivationHandler,
 * which also gets the first chance to consume back presses.
 */
package com.drareno

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.reactnativenavigation.NavigationActivity
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.marketingcloud.notifications.NotificationMessage

class MainActivity : NavigationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Enable RTL layout support
        I18nUtil.instance.allowRTL(applicationContext, true)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        handleNotification(intent)
        TokenActivationHandler.handleTokenActivationIntent(this, intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clearing after super has written the state means a recreated activity receives a bundle
        // with none of those entries.
        outState.clear()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent)

        // A missing extra gives null, and then no opened event is sent.
        val notification = intent.getParcelableExtra<NotificationMessage>("notification")

        notification?.let {
            it.payload?.let { payload ->
                PushMessageManager.isMarketingCloudPush(payload)

                // Notify JS that the notification was opened
                MarketingCloudNotificationsModule.getInstance()?.sendNotificationOpenedEvent(it)
            }
        }

        TokenActivationHandler.handleTokenActivationIntent(this, intent)
    }

    /**
     * The super call is skipped when TokenActivationHandler reports that it handled the back
     * press.
     */
    @Suppress("MissingSuperCall")
    override fun onBackPressed() {
        if (TokenActivationHandler.handleBackPressed(this)) {
            return
        }
        super.onBackPressed()
    }

    private fun handleNotification(intent: Intent?) {
        intent?.getParcelableExtra<NotificationMessage>("notification")?.let {
            MarketingCloudNotificationsModule.setInitialNotification(it)
        }
    }
}

/*
 * Bridges Marketing Cloud push and in-app message events to React Native JavaScript. The
 * constructor registers a shared in-app message listener that holds back messages while JS has
 * them disabled, remembering the held id so setCanShowInAppNotifications can show it later.
 * Closing a message clears that id and emits a close event. Other code pushes received and opened
 * notification payloads through the send methods, which convert them with WritableUtils and emit
 * them on the device event emitter. A notification stored with setInitialNotification is handed to
 * JS once by getInitialNotification and then cleared.
 */
package com.drareno

import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.iam.InAppMessage
import com.salesforce.marketingcloud.messages.iam.InAppMessageManager
import com.salesforce.marketingcloud.notifications.NotificationMessage
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk

/**
 * Holds a static listener that references this instance; getInstance returns the shared instance,
 * creating it for each new React context.
 */
class MarketingCloudNotificationsModule(
  private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Starts false, so every in-app message arriving before JS enables them is held back and its id
   * stored.
   */
  private var canShowInAppNotifications = false

  // Id of an in-app message that was held back while in-app notifications were disabled
  internal var storedNotificationId: String? = null

  init {
    // Each new instance overwrites the companion listener, so the SDK ends up calling into the
    // flag and stored id of whichever instance registered last.
    createNotificationListener()

  }

  override fun getName(): String {
    return MODULE_NAME
  }

  fun sendCloseEvent() {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(CLOSED_EVENT, null)
  }

  /**
   * Emits nothing when the message or its payload is null.
   */
  fun sendNotificationReceived(notificationMessage: NotificationMessage?) {
    if(notificationMessage != null) {
      val payload = notificationMessage.payload

      if(payload != null) {
        val notificationMap = WritableUtils.toWritableMap(payload)
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(NOTIFICATION_RECEIVED, notificationMap)
      }
    }
  }

  fun sendNotificationOpenedEvent(notificationMessage: NotificationMessage?) {
    if(notificationMessage != null) {
      val payload = notificationMessage.payload

      if(payload != null) {
        val notificationMap = WritableUtils.toWritableMap(payload)

        // The event name is chosen at the moment of emitting; for example, a notification opened
        // while the app is in the background sends notificationOpenedBackground.
        val eventType = if (ApplicationLifecycle.isAppInForeground()) {
          NOTIFICATION_OPENED_FOREGROUND
        } else {
          NOTIFICATION_OPENED_BACKGROUND
        }

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventType, notificationMap)
      }
    }
  }

  /**
   * Enables/disables in-app notifications
   *
   * @param canShowInAppNotifications
   */
  @ReactMethod
  fun setCanShowInAppNotifications(canShowInAppNotifications: Boolean) {
    this.canShowInAppNotifications = canShowInAppNotifications

    // Disabling only sets the flag. Enabling shows a held message only if a non-blank id is
    // stored. The id is not cleared here; didCloseMessage clears it once the shown message closes.
    if (canShowInAppNotifications && storedNotificationId?.isNotBlank() == true) {
      SFMCSdk.requestSdk { sdk ->
        sdk.mp { pushModule ->
          pushModule.inAppMessageManager.showMessage(storedNotificationId!!)
        }
      }
    }
  }

  @ReactMethod
  fun trackInboxOpened(messageId: String?) {
    try {
      if (messageId != null && messageId.isNotBlank()) {
        SFMCSdk.requestSdk { sdk ->
          sdk.mp { pushModule ->
            val message = pushModule.inboxMessageManager.messages.firstOrNull { it.id == messageId }
            if (message != null) {
              pushModule.analyticsManager.trackInboxOpenEvent(message)
            }
          }
        }
      }
    } catch (ex: Exception) {
      Log.e("[Inbox Messages]: Failed to mark message with id ${messageId} as opened.", ex.message ?: "")
    }
  }

  @ReactMethod
  fun isRegisteredForRemoteNotifications(promise: Promise) {
    try {
      val manager = NotificationManagerCompat.from(reactApplicationContext)
      // Reports whether the user allows notifications for the app, not whether a push token
      // exists.
      val enabled: Boolean = manager.areNotificationsEnabled()
      promise.resolve(enabled)
    } catch (e: java.lang.Exception) {
      Log.e("[Notification Center]", "Failed to read permission", e)
      promise.reject("notif_permission_read_failed", e)
    }
  }

  @ReactMethod
  fun getInitialNotification(promise: Promise) {
    val payload = MarketingCloudNotificationsModule.initialNotification?.payload

    if (payload != null) {
      val notificationMap = WritableUtils.toWritableMap(payload)
      promise.resolve(notificationMap)
    } else {
      promise.resolve(null)
    }

    // Cleared after every read, so a second call resolves null until setInitialNotification stores
    // another notification.
    setInitialNotification(null)
  }

  @ReactMethod
  fun requestNotificationPermissions(promise: Promise) {
    // No permission prompt is shown here; the promise resolves with the SDK's current push token.
    getToken(promise)
  }

  private fun getToken(promise: Promise) {
    try {
      MarketingCloudSdk.requestSdk { sdk: MarketingCloudSdk ->
        promise.resolve(sdk.pushMessageManager.pushToken)
      }
    } catch (ex: Exception) {
      promise.reject(Exception("Failed to fetch token."))
    }
  }

  private fun createNotificationListener() {
    marketingCloudNotificationListener =
      object : InAppMessageManager.EventListener {
        override fun shouldShowMessage(inAppMessage: InAppMessage): Boolean {
          // Returning false suppresses the message. Only the latest suppressed id is kept, and
          // earlier ones are overwritten.
          if (!canShowInAppNotifications) {
            storedNotificationId = inAppMessage.id
            return false
          }

          return true
        }

        override fun didShowMessage(inAppMessage: InAppMessage) {
        }

        override fun didCloseMessage(inAppMessage: InAppMessage) {
          // Clearing the id keeps a later setCanShowInAppNotifications(true) from showing a
          // message that has already closed.
          storedNotificationId = null
          this@MarketingCloudNotificationsModule.sendCloseEvent()
        }
      }

    SFMCSdk.requestSdk { sdk ->
      sdk.mp { pushInstance ->
        pushInstance.inAppMessageManager.setInAppMessageListener(marketingCloudNotificationListener)
      }
    }
  }

  /**
   * React Native's NativeEventEmitter calls addListener and removeListeners on the module; both
   * are empty here.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {}

  companion object {
    const val RECEIVED_INTENT_ACTION = "com.drareno.MC_NOTIFICATION_RECEIVED"

    private const val MODULE_NAME = "MarketingCloudNotificationsModule"

    /**
     * Assigned by each instance's createNotificationListener and handed to the SDK's in-app
     * message manager.
     */
    var marketingCloudNotificationListener: InAppMessageManager.EventListener? = null

    /**
     * Singleton
     */
    private var instance: MarketingCloudNotificationsModule? = null

    /**
     * Written through setInitialNotification and consumed by getInitialNotification.
     */
    private var initialNotification : NotificationMessage? = null

    fun setInitialNotification( notification : NotificationMessage?) {
      initialNotification = notification
    }

    private const val CLOSED_EVENT = "marketingNotificationClosed"

    private const val NOTIFICATION_RECEIVED = "notificationReceived"
    private const val NOTIFICATION_OPENED_FOREGROUND = "notificationOpenedForeground"
    private const val NOTIFICATION_OPENED_BACKGROUND = "notificationOpenedBackground"

    @JvmStatic
    fun getInstance(context: ReactApplicationContext): MarketingCloudNotificationsModule {
      // A new React context gets a new instance; later calls with the same context return it.
      if (instance?.reactContext !== context) {
        instance = MarketingCloudNotificationsModule(reactContext = context)
      }

      return instance!!
    }

    @JvmStatic
    fun getInstance(): MarketingCloudNotificationsModule? {
      return instance
    }
  }
}

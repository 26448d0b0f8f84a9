/*
 * Firebase messaging service that passes messages recognised by PushMessageManager to the SDK push
 * module for handling; any other message is only logged.
 */
package com.drareno

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk

class MessagingService : FirebaseMessagingService() {

  override fun onMessageReceived(message: RemoteMessage) {
    Log.d("TEST", "onMessageReceived");
    // Only Marketing Cloud pushes are handed to the SDK
    if (PushMessageManager.isMarketingCloudPush(message)) {
      // Handling happens inside the SDK callback rather than directly in onMessageReceived.
      SFMCSdk.requestSdk { sdk ->
        sdk.mp { pushModule ->
          pushModule.pushMessageManager.handleMessage(message)
        }
      }
    }
  }
}

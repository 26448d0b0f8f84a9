// Stands in for the Salesforce Marketing Cloud SDK (not served): push handling. A data message carrying the
// "_mc" key is a Marketing Cloud push; handleMessage posts it as a notification whose tap opens the launcher
// activity with the NotificationMessage in the "notification" extra. The push token is made when the SDK starts.
package com.salesforce.marketingcloud.messages.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.salesforce.marketingcloud.notifications.NotificationMessage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class PushMessageManager {
  private static final String MARKER = "_mc";
  private static final String CHANNEL = "marketing_cloud";

  private final Context context;
  private final String pushToken = UUID.randomUUID().toString();
  private final AtomicInteger notificationIds = new AtomicInteger();

  public PushMessageManager(Context context) {
    this.context = context;
  }

  public static boolean isMarketingCloudPush(RemoteMessage message) {
    return isMarketingCloudPush(message.getData());
  }

  public static boolean isMarketingCloudPush(Map<String, String> payload) {
    return payload.containsKey(MARKER);
  }

  public String getPushToken() {
    return pushToken;
  }

  public boolean handleMessage(RemoteMessage message) {
    Map<String, String> data = message.getData();
    if (!isMarketingCloudPush(data)) return false;
    int id = notificationIds.incrementAndGet();
    Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
        .putExtra("notification", new NotificationMessage(data));
    PendingIntent tap = PendingIntent.getActivity(context, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationManagerCompat manager = NotificationManagerCompat.from(context);
    manager.createNotificationChannel(new NotificationChannelCompat.Builder(
        CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Marketing Cloud").build());
    manager.notify(id, new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(data.get("title"))
        .setContentText(data.get("alert"))
        .setContentIntent(tap)
        .setAutoCancel(true)
        .build());
    return true;
  }
}

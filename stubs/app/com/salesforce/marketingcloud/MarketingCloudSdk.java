// Stands in for the Salesforce Marketing Cloud SDK (not served): the push module with its managers.
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.messages.iam.InAppMessageManager;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructed here straight from a context, with fresh in-app, inbox and analytics managers,
 * whereas the SDK makes its own instance during initialisation rather than through a public
 * constructor.
 */
public class MarketingCloudSdk {
  public interface WhenReadyListener {
    void ready(MarketingCloudSdk sdk);
  }

  private final PushMessageManager pushMessageManager;
  private final InAppMessageManager inAppMessageManager = new InAppMessageManager();
  private final InboxMessageManager inboxMessageManager = new InboxMessageManager();
  private final AnalyticsManager analyticsManager = new AnalyticsManager();

  public MarketingCloudSdk(Context context) {
    pushMessageManager = new PushMessageManager(context);
  }

  public static void requestSdk(WhenReadyListener listener) {
    SFMCSdk.requestSdk(sdk -> sdk.mp(listener));
  }

  public PushMessageManager getPushMessageManager() {
    return pushMessageManager;
  }

  public InAppMessageManager getInAppMessageManager() {
    return inAppMessageManager;
  }

  public InboxMessageManager getInboxMessageManager() {
    return inboxMessageManager;
  }

  public AnalyticsManager getAnalyticsManager() {
    return analyticsManager;
  }

  public JSONObject getState() throws JSONException {
    return new JSONObject().put("pushToken", pushMessageManager.getPushToken())
        .put("inAppMessage", inAppMessageManager.getState())
        .put("inboxOpened", analyticsManager.getState());
  }
}

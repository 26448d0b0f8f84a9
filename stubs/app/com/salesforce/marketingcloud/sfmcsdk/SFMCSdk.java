// Stands in for the Salesforce Marketing Cloud SDK (not served): the SDK's entry point. configure starts it
// with the app's context and it is ready at once; listeners that ask before then wait for it.
package com.salesforce.marketingcloud.sfmcsdk;

import android.content.Context;

import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.sfmcsdk.components.identity.Identity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SFMCSdk {
  public interface SdkReadyListener {
    void ready(SFMCSdk sdk);
  }

  private static SFMCSdk instance;
  private static final List<SdkReadyListener> waiting = new ArrayList<>();

  private final MarketingCloudSdk push;
  private final Identity identity = new Identity();

  private SFMCSdk(Context context) {
    push = new MarketingCloudSdk(context.getApplicationContext());
  }

  public static synchronized void configure(Context context) {
    instance = new SFMCSdk(context);
    for (SdkReadyListener listener : waiting) listener.ready(instance);
    waiting.clear();
  }

  public static synchronized void requestSdk(SdkReadyListener listener) {
    if (instance == null) waiting.add(listener);
    else listener.ready(instance);
  }

  /** Hands the push module (Marketing Cloud) to the listener. */
  public void mp(MarketingCloudSdk.WhenReadyListener listener) {
    listener.ready(push);
  }

  public Identity getIdentity() {
    return identity;
  }

  public JSONObject getSdkState() {
    try {
      return new JSONObject().put("initStatus", "SUCCESS")
          .put("push", push.getState()).put("identity", identity.getState());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}

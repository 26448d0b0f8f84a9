// Stands in for the Salesforce Marketing Cloud SDK (not served): in-app messages. A message the SDK receives is
// shown at once unless the app's listener holds it back; showMessage shows a received message by id; close is
// the user dismissing the shown message.
package com.salesforce.marketingcloud.messages.iam;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class InAppMessageManager {
  public interface EventListener {
    boolean shouldShowMessage(InAppMessage message);

    void didShowMessage(InAppMessage message);

    void didCloseMessage(InAppMessage message);
  }

  private final Map<String, InAppMessage> received = new HashMap<>();
  private EventListener listener;
  private InAppMessage shown;

  public synchronized void setInAppMessageListener(EventListener listener) {
    this.listener = listener;
  }

  public synchronized void receive(InAppMessage message) {
    received.put(message.getId(), message);
    showMessage(message.getId());
  }

  public synchronized void showMessage(String id) {
    InAppMessage message = received.get(id);
    if (message == null || (listener != null && !listener.shouldShowMessage(message))) return;
    shown = message;
    if (listener != null) listener.didShowMessage(message);
  }

  public synchronized void close() {
    InAppMessage message = shown;
    if (message == null) return;
    shown = null;
    if (listener != null) listener.didCloseMessage(message);
  }

  public synchronized Object getState() {
    return shown == null ? JSONObject.NULL : shown.getId();
  }
}

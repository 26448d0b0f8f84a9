// Stands in for the Salesforce Marketing Cloud SDK (not served): analytics, keeping the ids of the inbox messages
// whose opening was tracked.
package com.salesforce.marketingcloud.analytics;

import com.salesforce.marketingcloud.messages.inbox.InboxMessage;

import org.json.JSONArray;

public class AnalyticsManager {
  private final JSONArray inboxOpened = new JSONArray();

  public synchronized void trackInboxOpenEvent(InboxMessage message) {
    inboxOpened.put(message.getId());
  }

  public synchronized JSONArray getState() {
    return inboxOpened;
  }
}

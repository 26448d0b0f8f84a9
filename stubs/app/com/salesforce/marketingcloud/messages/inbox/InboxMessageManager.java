// Stands in for the Salesforce Marketing Cloud SDK (not served): the inbox, holding the messages the SDK received.
package com.salesforce.marketingcloud.messages.inbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InboxMessageManager {
  private final List<InboxMessage> messages = new CopyOnWriteArrayList<>();

  /** The inbox's messages; the SDK adds the ones it receives. */
  public List<InboxMessage> getMessages() {
    return messages;
  }
}

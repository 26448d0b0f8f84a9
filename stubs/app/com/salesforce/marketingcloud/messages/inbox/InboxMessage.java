// Stands in for the Salesforce Marketing Cloud SDK (not served): an inbox message, known by its id.
package com.salesforce.marketingcloud.messages.inbox;

public class InboxMessage {
  private final String id;

  public InboxMessage(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}

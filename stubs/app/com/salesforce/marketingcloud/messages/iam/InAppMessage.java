// Stands in for the Salesforce Marketing Cloud SDK (not served): an in-app message, known by its id.
package com.salesforce.marketingcloud.messages.iam;

public class InAppMessage {
  private final String id;

  public InAppMessage(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}

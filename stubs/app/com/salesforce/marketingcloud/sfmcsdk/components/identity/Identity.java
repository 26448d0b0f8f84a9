// Stands in for the Salesforce Marketing Cloud SDK (not served): the contact's identity. Each profile-attribute
// update it is given is kept, in order, as the SDK would queue it for the contact.
package com.salesforce.marketingcloud.sfmcsdk.components.identity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Identity {
  private final List<Map<String, String>> profileUpdates = new ArrayList<>();

  public synchronized void setProfileAttributes(Map<String, String> attributes) {
    profileUpdates.add(new LinkedHashMap<>(attributes));
  }

  public synchronized JSONObject getState() throws JSONException {
    JSONArray updates = new JSONArray();
    for (Map<String, String> update : profileUpdates) updates.put(new JSONObject(update));
    return new JSONObject().put("profileUpdates", updates);
  }
}

// Stands in for the Salesforce Marketing Cloud SDK (not served): a Marketing Cloud push as a notification,
// carrying the push's data as its payload.
package com.salesforce.marketingcloud.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only the push's data, as an ordered map, whereas the SDK's NotificationMessage also has
 * fields of its own, such as title and alert.
 */
public class NotificationMessage implements Parcelable {
  private final Map<String, String> payload;

  public NotificationMessage(Map<String, String> payload) {
    this.payload = new LinkedHashMap<>(payload);
  }

  public Map<String, String> getPayload() {
    return payload;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(payload.size());
    for (Map.Entry<String, String> entry : payload.entrySet()) {
      dest.writeString(entry.getKey());
      dest.writeString(entry.getValue());
    }
  }

  public static final Creator<NotificationMessage> CREATOR = new Creator<NotificationMessage>() {
    @Override
    public NotificationMessage createFromParcel(Parcel in) {
      Map<String, String> payload = new LinkedHashMap<>();
      for (int i = in.readInt(); i > 0; i--) payload.put(in.readString(), in.readString());
      return new NotificationMessage(payload);
    }

    @Override
    public NotificationMessage[] newArray(int size) {
      return new NotificationMessage[size];
    }
  };
}

// Stands in for Google TapAndPay (not served): the card holder's address handed to the wallet.
package com.google.android.gms.tapandpay.issuer;

import android.os.Bundle;

public final class UserAddress {
  private final Bundle fields = new Bundle();

  public static Builder newBuilder() { return new Builder(); }

  /** The address as the wallet's screen receives it: name, address1, locality, countryCode, postalCode, phoneNumber. */
  public Bundle toBundle() { return new Bundle(fields); }

  public static final class Builder {
    private final UserAddress address = new UserAddress();

    public Builder setAddress1(String value) { return set("address1", value); }
    public Builder setCountryCode(String value) { return set("countryCode", value); }
    public Builder setLocality(String value) { return set("locality", value); }
    public Builder setName(String value) { return set("name", value); }
    public Builder setPhoneNumber(String value) { return set("phoneNumber", value); }
    public Builder setPostalCode(String value) { return set("postalCode", value); }
    public UserAddress build() { return address; }

    private Builder set(String key, String value) {
      address.fields.putString(key, value);
      return this;
    }
  }
}

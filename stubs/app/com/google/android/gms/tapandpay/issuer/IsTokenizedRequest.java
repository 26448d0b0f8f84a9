// Stands in for Google TapAndPay (not served): asks whether the wallet holds a token for a card.
package com.google.android.gms.tapandpay.issuer;

public final class IsTokenizedRequest {
  private String identifier;
  private int network;
  private int tokenServiceProvider;

  public String getIdentifier() { return identifier; }
  public int getNetwork() { return network; }
  public int getTokenServiceProvider() { return tokenServiceProvider; }

  public static final class Builder {
    private final IsTokenizedRequest request = new IsTokenizedRequest();

    public Builder setIdentifier(String lastDigits) { request.identifier = lastDigits; return this; }
    public Builder setNetwork(int network) { request.network = network; return this; }
    public Builder setTokenServiceProvider(int tsp) { request.tokenServiceProvider = tsp; return this; }
    public IsTokenizedRequest build() { return request; }
  }
}

// Stands in for Google TapAndPay (not served): one token the wallet holds.
package com.google.android.gms.tapandpay.issuer;

public final class TokenInfo {
  private final String issuerTokenId;
  private final String fpanLastFour;
  private final int network;
  private final int tokenServiceProvider;
  private final int tokenState;

  public TokenInfo(String issuerTokenId, String fpanLastFour, int network, int tokenServiceProvider, int tokenState) {
    this.issuerTokenId = issuerTokenId;
    this.fpanLastFour = fpanLastFour;
    this.network = network;
    this.tokenServiceProvider = tokenServiceProvider;
    this.tokenState = tokenState;
  }

  public String getIssuerTokenId() { return issuerTokenId; }
  public String getFpanLastFour() { return fpanLastFour; }
  public int getNetwork() { return network; }
  public int getTokenServiceProvider() { return tokenServiceProvider; }
  public int getTokenState() { return tokenState; }
}

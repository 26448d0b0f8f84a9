// Stands in for Google TapAndPay (not served): the request of a manual tokenization.
package com.google.android.gms.tapandpay.issuer;

public final class TokenizeRequest {
  private String issuerTokenId;
  private int tokenServiceProvider;
  private String cardDisplayName;
  private int cardNetwork;

  public String getIssuerTokenId() { return issuerTokenId; }
  public int getTokenServiceProvider() { return tokenServiceProvider; }
  public String getCardDisplayName() { return cardDisplayName; }
  public int getCardNetwork() { return cardNetwork; }

  public static final class Builder {
    private final TokenizeRequest request = new TokenizeRequest();

    public Builder setIssuerTokenId(String id) { request.issuerTokenId = id; return this; }
    public Builder setTokenServiceProvider(int tsp) { request.tokenServiceProvider = tsp; return this; }
    public Builder setCardDisplayName(String name) { request.cardDisplayName = name; return this; }
    public Builder setCardNetwork(int network) { request.cardNetwork = network; return this; }
    public TokenizeRequest build() { return request; }
  }
}

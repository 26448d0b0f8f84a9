// Stands in for Google TapAndPay (not served): the request of a push tokenization.
package com.google.android.gms.tapandpay.issuer;

public final class PushTokenizeRequest {
  private byte[] opaquePaymentCard;
  private int network;
  private int tokenServiceProvider;
  private String displayName;
  private String lastDigits;
  private UserAddress userAddress;
  private PaymentCredentialsGenerator paymentCredentialsGenerator;

  public byte[] getOpaquePaymentCard() { return opaquePaymentCard; }
  public int getNetwork() { return network; }
  public int getTokenServiceProvider() { return tokenServiceProvider; }
  public String getDisplayName() { return displayName; }
  public String getLastDigits() { return lastDigits; }
  public UserAddress getUserAddress() { return userAddress; }
  public PaymentCredentialsGenerator getPaymentCredentialsGenerator() { return paymentCredentialsGenerator; }

  public static final class Builder {
    private final PushTokenizeRequest request = new PushTokenizeRequest();

    public Builder setOpaquePaymentCard(byte[] opc) { request.opaquePaymentCard = opc; return this; }
    public Builder setNetwork(int network) { request.network = network; return this; }
    public Builder setTokenServiceProvider(int tsp) { request.tokenServiceProvider = tsp; return this; }
    public Builder setDisplayName(String name) { request.displayName = name; return this; }
    public Builder setLastDigits(String digits) { request.lastDigits = digits; return this; }
    public Builder setUserAddress(UserAddress address) { request.userAddress = address; return this; }
    public Builder setPaymentCredentialsGenerator(PaymentCredentialsGenerator generator) {
      request.paymentCredentialsGenerator = generator;
      return this;
    }
    public PushTokenizeRequest build() { return request; }
  }
}

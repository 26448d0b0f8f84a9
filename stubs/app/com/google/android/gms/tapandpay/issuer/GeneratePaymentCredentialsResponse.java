// Stands in for Google TapAndPay (not served): the opaque cards a generator hands back to the wallet.
package com.google.android.gms.tapandpay.issuer;

public final class GeneratePaymentCredentialsResponse {
  private byte[] opaquePaymentCard;
  private byte[] googleOpaquePaymentCard;

  public byte[] getOpaquePaymentCard() { return opaquePaymentCard; }
  public byte[] getGoogleOpaquePaymentCard() { return googleOpaquePaymentCard; }

  public static final class Builder {
    private final GeneratePaymentCredentialsResponse response = new GeneratePaymentCredentialsResponse();

    public Builder setOpaquePaymentCard(byte[] opc) { response.opaquePaymentCard = opc; return this; }
    public Builder setGoogleOpaquePaymentCard(byte[] opc) { response.googleOpaquePaymentCard = opc; return this; }
    public GeneratePaymentCredentialsResponse build() { return response; }
  }
}

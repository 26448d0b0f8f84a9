// Stands in for Google TapAndPay (not served): the issuer's source of opaque cards during a push tokenization.
package com.google.android.gms.tapandpay.issuer;

import java.util.List;
import java.util.concurrent.Future;

public interface PaymentCredentialsGenerator {
  Future<GeneratePaymentCredentialsResponse> generate(GeneratePaymentCredentialsRequest request);

  boolean getGoogleOpaquePaymentCardSupported();

  boolean getAuxiliaryOpaquePaymentCardSupported();

  List<String> getSupportedTokenRequestorIds();
}

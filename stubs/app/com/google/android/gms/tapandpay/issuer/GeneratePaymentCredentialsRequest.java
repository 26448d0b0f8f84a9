// Stands in for Google TapAndPay (not served): what the wallet tells the generator about its session.
package com.google.android.gms.tapandpay.issuer;

public final class GeneratePaymentCredentialsRequest {
  private final String serverSessionId;
  private final String walletId;
  private final String stableHardwareId;

  public GeneratePaymentCredentialsRequest(String serverSessionId, String walletId, String stableHardwareId) {
    this.serverSessionId = serverSessionId;
    this.walletId = walletId;
    this.stableHardwareId = stableHardwareId;
  }

  public String getServerSessionId() { return serverSessionId; }
  public String getWalletId() { return walletId; }
  public String getStableHardwareId() { return stableHardwareId; }
}

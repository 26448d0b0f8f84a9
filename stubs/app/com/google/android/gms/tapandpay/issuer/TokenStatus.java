// Stands in for Google TapAndPay (not served): a token's state and whether it is the wallet's selected card.
package com.google.android.gms.tapandpay.issuer;

public final class TokenStatus {
  private final int tokenState;
  private final boolean selected;

  public TokenStatus(int tokenState, boolean selected) {
    this.tokenState = tokenState;
    this.selected = selected;
  }

  public int getTokenState() { return tokenState; }
  public boolean isSelected() { return selected; }
}

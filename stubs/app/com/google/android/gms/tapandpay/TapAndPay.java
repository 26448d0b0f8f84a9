// Stands in for Google TapAndPay (not served): the entry point handing out a client of the device's wallet.
package com.google.android.gms.tapandpay;

import android.app.Activity;

public final class TapAndPay {
  private TapAndPay() {
  }

  public static TapAndPayClient getClient(Activity activity) {
    return new TapAndPayClient(Wallet.of(activity));
  }
}

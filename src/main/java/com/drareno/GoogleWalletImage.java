/*
 * Inflates the Google Wallet badge layout and adds it as this RelativeLayout's only child, with no
 * layout params from a parent.
 */
package com.drareno;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class GoogleWalletImage extends RelativeLayout {
  public GoogleWalletImage(Context context) {
    super(context);

    @SuppressLint("InflateParams") View googleWalletImage = LayoutInflater.from(getContext()).inflate(R.layout.add_to_googlewallet_badge, null);
    addView(googleWalletImage);
  }
}

/*
 * A RelativeLayout that inflates the Google Pay button layout when it is constructed and adds the
 * result as its child.
 */
package com.drareno;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class GooglePayImage extends RelativeLayout {

    public GooglePayImage(Context context) {
        super(context);
        View view = LayoutInflater
                .from(getContext())
                .inflate(R.layout.buy_with_googlepay_button, null);

        addView(view);
    }
}

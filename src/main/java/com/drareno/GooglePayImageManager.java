/*
 * Exposes the Google Pay button layout to React Native under the name GooglePayImageView. Each
 * view the bridge asks for is a fresh, unattached inflation of that layout, with no props or
 * state.
 */
package com.drareno;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class GooglePayImageManager extends SimpleViewManager<View> {

    public static final String REACT_CLASS = "GooglePayImageView";

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    protected View createViewInstance(@NonNull ThemedReactContext reactContext) {
        return LayoutInflater
                .from(reactContext)
                .inflate(R.layout.buy_with_googlepay_button, null);
    }
}

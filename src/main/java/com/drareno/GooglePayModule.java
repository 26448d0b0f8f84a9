package com.drareno;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** Registers "GooglePayModule" for JS; it has no methods of its own. */
public class GooglePayModule extends ReactContextBaseJavaModule {

  public GooglePayModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @NonNull
  @Override
  public String getName() {
    return "GooglePayModule";
  }
}

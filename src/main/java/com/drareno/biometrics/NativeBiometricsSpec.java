/*
 * Declares the JS-facing NativeBiometrics module as an abstract bridge class; a subclass supplies
 * the three @ReactMethod bodies, each answering through its Promise.
 */
package com.drareno.biometrics;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

/** The NativeBiometrics module's JS interface: the methods JS may call, under the name it finds them by. */
public abstract class NativeBiometricsSpec extends ReactContextBaseJavaModule {
  /**
   * getName returns this, so JS finds the module under NativeBiometrics.
   */
  public static final String NAME = "NativeBiometrics";

  public NativeBiometricsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void isSupported(Promise promise);

  @ReactMethod
  public abstract void isSensorAvailable(Promise promise);

  /**
   * options arrives as a JS object map.
   */
  @ReactMethod
  public abstract void simplePrompt(ReadableMap options, Promise promise);
}

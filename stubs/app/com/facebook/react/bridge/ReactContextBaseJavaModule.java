// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

import android.app.Activity;
import java.util.Map;

/** Base of native modules: the context they were made with and its current activity. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  /** Values JS reads from the module once; none by default. */
  public Map<String, Object> getConstants() {
    return null;
  }

  public final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  public final Activity getCurrentActivity() {
    return reactContext.getCurrentActivity();
  }
}

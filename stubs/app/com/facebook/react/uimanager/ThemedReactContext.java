// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.bridge.ReactApplicationContext;

/** The Context views are made in: the activity's (its theme), with the app's React context behind it. */
public class ThemedReactContext extends ContextWrapper {
  private final ReactApplicationContext reactApplicationContext;

  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
    super(base);
    this.reactApplicationContext = reactApplicationContext;
  }

  public ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }
}

// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.uimanager;

import android.view.View;

/** Makes the native view behind a JS component of the manager's name. */
public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Called by the host when JS mounts the component. */
  public T createView(ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }
}

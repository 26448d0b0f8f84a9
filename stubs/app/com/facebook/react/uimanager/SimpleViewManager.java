// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.uimanager;

import android.view.View;

/** A ViewManager for views without children of their own from JS. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {}

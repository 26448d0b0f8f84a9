// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react;

/** The Application that owns the React Native host. */
public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}

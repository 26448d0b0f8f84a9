// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

/** A module JS reaches by its name. */
public interface NativeModule {
  String getName();
}

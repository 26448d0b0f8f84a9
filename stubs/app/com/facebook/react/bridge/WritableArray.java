// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

/** An array native code fills for JS. */
public interface WritableArray extends ReadableArray {
  void pushMap(ReadableMap map);
}

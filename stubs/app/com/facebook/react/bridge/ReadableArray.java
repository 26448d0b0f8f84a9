// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A JS array handed between JS and native code. */
public interface ReadableArray {
  int size();

  /** The values as plain Java objects, as JS would see them. */
  ArrayList<Object> toArrayList();
}

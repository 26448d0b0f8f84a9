// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

import java.util.HashMap;

/** A JS object handed to native code. */
public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  String getString(String name);

  int getInt(String name);

  boolean getBoolean(String name);

  ReadableType getType(String name);

  ReadableMapKeySetIterator keySetIterator();

  /** The values as plain Java objects (nested maps and arrays too), as JS would see them. */
  HashMap<String, Object> toHashMap();
}

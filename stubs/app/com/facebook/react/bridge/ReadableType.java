// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

/** The JS type of a value in a map or array. */
public enum ReadableType {
  Null, Boolean, Number, String, Map, Array;

  static ReadableType of(Object value) {
    if (value == null) return Null;
    if (value instanceof java.lang.Boolean) return Boolean;
    if (value instanceof java.lang.Number) return Number;
    if (value instanceof java.lang.String) return String;
    return value instanceof ReadableMap ? Map : Array;
  }
}

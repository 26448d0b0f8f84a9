// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

/** Thrown when a map is read at a key it does not hold. */
public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String key) {
    super(key);
  }
}

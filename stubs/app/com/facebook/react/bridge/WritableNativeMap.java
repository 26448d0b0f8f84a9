// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map holding real values; reads of absent keys behave as on a device (null string, else NoSuchKeyException). */
public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  /**
   * Callers cast the value they get, so a value of the wrong type throws ClassCastException in
   * this stub, where React Native throws its UnexpectedNativeTypeException instead.
   */
  private Object get(String name) {
    if (!values.containsKey(name)) throw new NoSuchKeyException(name);
    return values.get(name);
  }

  void put(String key, Object value) {
    values.put(key, value);
  }

  @Override
  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    return get(name) == null;
  }

  @Override
  public String getString(String name) {
    return (String) values.get(name);
  }

  @Override
  public int getInt(String name) {
    return ((Number) get(name)).intValue();
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) get(name);
  }

  @Override
  public ReadableType getType(String name) {
    return ReadableType.of(get(name));
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = new ArrayList<>(values.keySet()).iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> e : values.entrySet()) map.put(e.getKey(), Arguments.toJava(e.getValue()));
    return map;
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  @Override
  public String toString() {
    return toHashMap().toString();
  }
}

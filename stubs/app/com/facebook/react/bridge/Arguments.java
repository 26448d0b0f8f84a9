// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

/** Makes maps and arrays; turns JS-like Java values (Map, List) into them and back. */
public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  /** A JS value given as Java: Map becomes a ReadableMap, List a ReadableArray, others stay. */
  @SuppressWarnings("unchecked")
  public static Object fromJava(Object value) {
    if (value instanceof Map) {
      WritableNativeMap map = new WritableNativeMap();
      for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) map.put(e.getKey(), fromJava(e.getValue()));
      return map;
    }
    if (value instanceof List) {
      WritableNativeArray array = new WritableNativeArray();
      for (Object v : (List<Object>) value) array.add(fromJava(v));
      return array;
    }
    return value;
  }

  /** A map or array as plain Java (HashMap, ArrayList); other values stay. */
  public static Object toJava(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }
}

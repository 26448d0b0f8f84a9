// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array holding real values. */
public class WritableNativeArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  void add(Object value) {
    values.add(value);
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object v : values) list.add(Arguments.toJava(v));
    return list;
  }

  @Override
  public void pushMap(ReadableMap map) {
    add(map);
  }

  @Override
  public String toString() {
    return toArrayList().toString();
  }
}

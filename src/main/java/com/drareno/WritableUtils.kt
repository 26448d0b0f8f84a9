package com.drareno

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

object WritableUtils {
  /** The notification payload as a map for JS, with the same keys and values. */
  fun toWritableMap(payload: Map<String, String>): WritableMap {
    val map = Arguments.createMap()
    payload.forEach { (key, value) -> map.putString(key, value) }
    return map
  }
}

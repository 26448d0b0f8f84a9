/*
 * Exposes Marketing Cloud identity and SDK-state operations to React Native. setProfileAttributes
 * wraps its work in an SFMCIdentityAction, and handleIdentityAction runs it against the SDK
 * identity once the SDK is supplied. If requesting the SDK throws, handleIdentityAction calls the
 * action's err instead. getSDKState resolves with the SDK state as text.
 */
package com.drareno

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.components.identity.Identity

/**
 * Module for preferences operations
 */
class MarketingCloudPreferencesModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return MODULE_NAME
  }

  @ReactMethod
  fun setProfileAttributes(attributes: ReadableMap) {
    handleIdentityAction(object : SFMCIdentityAction() {
      override fun execute(identity: Identity) {
        // Only string values are kept, in JS key order. For example, {name: "A", age: 3} sends
        // only name and logs age as invalid.
        val attrs: MutableMap<String, String> = LinkedHashMap()
        val iterator = attributes.keySetIterator()
        while (iterator.hasNextKey()) {
          val key = iterator.nextKey()
          if (attributes.getType(key) == ReadableType.String) {
            // A null string is stored as an empty string rather than skipped.
            attrs[key] = attributes.getString(key) ?: ""
          } else {
            Log.i(TAG, "Invalid type for key: $key. Expected a String.")
          }
        }
        // If no string attribute remains, the SDK is not called.
        if (attrs.isNotEmpty()) {
          identity.setProfileAttributes(attrs)
          Log.d(TAG, "Set profile attributes: $attrs")
        } else {
          Log.i(TAG, "Empty attributes object. Expected at least one property.")
        }
      }

      override fun err() {
        Log.e(TAG, "Failed to execute setProfileAttributes")
      }
    })
  }

  @ReactMethod
  fun getSDKState(promise: Promise) {
    try {
      SFMCSdk.requestSdk { sdk ->
        promise.resolve(sdk.sdkState.toString())
      }
    } catch (ex: Exception) {
      Log.e(TAG, "Failed to get SDK state", ex)
      promise.reject("sdk_state_error", ex.message, ex)
    }
  }

  private fun handleIdentityAction(action: SFMCIdentityAction) {
    try {
      SFMCSdk.requestSdk { sdk: SFMCSdk ->
        action.execute(
          sdk.identity)
      }
    } catch (ex: Exception) {
      Log.e(TAG, "Failed to perform identity action", ex)
      // err is only called for exceptions caught here.
      action.err()
    }
  }

  /**
   * Subclasses must implement execute; overriding err is optional because its default does
   * nothing.
   */
  abstract class SFMCIdentityAction {
    abstract fun execute(identity: Identity)

    open fun err() {
      // NO OP
    }
  }

  companion object {
    private const val MODULE_NAME = "MarketingCloudPreferencesModule"
    private const val TAG = "[Marketing Cloud]"
  }
}

package com.drareno

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * React Native bridge module for token activation functionality.
 * Allows JavaScript to finish the token activation flow and return result to Google Wallet.
 */
class TokenActivationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "TokenActivationModule"
        private const val MODULE_NAME = "TokenActivationModule"
        
        /**
         * This holds the most recently constructed module. A new module, such as one created on a
         * React reload, replaces it.
         */
        @Volatile
        private var instance: TokenActivationModule? = null
        
        fun getInstance(): TokenActivationModule? = instance
        
        /**
         * Emits a URL event to the React Native JS layer via the TokenActivationModule
         */
        fun emitUrlToReactNative(url: String?) {
            // A blank URL, a missing module or an inactive React instance drops the event
            // silently. Nothing is queued for later delivery.
            if (url.isNullOrBlank()) return
            val module = instance ?: return
            val reactContext = module.reactApplicationContext ?: return
            if (!reactContext.hasActiveReactInstance()) return
            
            try {
                val params = Arguments.createMap()
                params.putString("url", url)
                reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("url", params)
                Log.d(TAG, "Emitted url event to React Native: $url")
            } catch (e: Exception) {
                Log.w(TAG, "Could not emit url to React Native", e)
            }
        }
    }

    init {
        instance = this
    }

    override fun getName(): String {
        return MODULE_NAME
    }

    /**
     * Finish the token activation flow and return the result to Google Wallet.
     * 
     * @param response The activation response
     * @param activationCode Ignored on Android (may be null)
     */
    @ReactMethod
    fun finishActivation(response: String, activationCode: String?) {
        // This falls back to the application context's activity when the module's own
        // currentActivity is null.
        val activity = currentActivity ?: reactApplicationContext?.currentActivity
        
        if (activity == null) {
            Log.e(TAG, "Could not find current activity to finish token activation")
            return
        }

        // finishTokenActivationWithResult repeats this check. Checking here as well avoids logging
        // the response when there is nothing to finish.
        if (!TokenActivationHandler.hasPendingTokenActivationResult) {
            Log.w(TAG, "finishActivation called but there is no pending token activation")
            return
        }

        if (activationCode != null) {
            Log.d(TAG, "Ignoring activationCode; Android token activation uses response-only handler result")
        }

        Log.d(TAG, "Finishing activation with response: $response")
        TokenActivationHandler.finishTokenActivationWithResult(activity, response)
    }

    /**
     * Check if there is a pending token activation that needs to be finished.
     */
    @ReactMethod
    fun isTokenActivationActive(promise: com.facebook.react.bridge.Promise) {
        // This resolves to false once a result has been set by finishActivation or a back press.
        promise.resolve(TokenActivationHandler.hasPendingTokenActivationResult)
    }
}

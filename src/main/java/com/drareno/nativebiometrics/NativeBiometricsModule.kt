/*
 * Exposes device biometric checks and a biometric prompt to React Native, answering JavaScript
 * through promises. isSupported resolves a plain boolean, isSensorAvailable resolves a map with
 * availability, an error string, a type label and a device-credential flag, and simplePrompt shows
 * a BiometricPrompt and resolves a map with success, code and message. getAllowedAuthenticators
 * picks the authenticator mask used both by the availability check on API 30+ and by the prompt
 * configuration, so the two stay consistent. isSensorAvailable and simplePrompt do their work on
 * the UI thread and turn errors into resolved maps, while isSupported rejects its promise on an
 * exception.
 */
package com.drareno.nativebiometrics

import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableNativeMap
import com.drareno.biometrics.NativeBiometricsSpec

class NativeBiometricsModule(reactContext: ReactApplicationContext) :
    NativeBiometricsSpec(reactContext) {

    override fun getName(): String {
        return NAME
    }

    override fun isSupported(promise: Promise) {
        try {
            // Below API 23 the answer is false without querying BiometricManager at all.
            if (!isCurrentSDKMarshmallowOrLater) {
                promise.resolve(false)
                return
            }

            val biometricManager = BiometricManager.from(reactApplicationContext)
            // On API 30+ only BIOMETRIC_STRONG is tested, unlike isSensorAvailable, so a device
            // with only weak biometrics can report false here and available there.
            val canAuthenticate = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            biometricManager.canAuthenticate(BIOMETRIC_STRONG)
            } else {
                @Suppress("DEPRECATION")
                biometricManager.canAuthenticate()
            }
        
            // Every non-success status code becomes false; only a thrown exception reaches the
            // reject below.
            promise.resolve(canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS)
        } catch (e: Exception) {
            promise.reject("Error checking biometric support: ${e.message}", e)
        }
    }

    override fun isSensorAvailable(promise: Promise) {
        // The map is filled by exactly one branch and resolved once; in the catch path, keys
        // already written are overwritten rather than cleared.
        val map = WritableNativeMap()
        UiThreadUtil.runOnUiThread {
            try {
                if (!isCurrentSDKMarshmallowOrLater) {
                    map.putBoolean("available", false)
                    map.putString("error", "Unsupported android version")
                    map.putString("biometryType", "None")
                    promise.resolve(map)
                    return@runOnUiThread
                }

                val biometricManager = BiometricManager.from(reactApplicationContext)
                val allowedAuthenticators = getAllowedAuthenticators()
                // On API 30+ the check uses the combined mask from getAllowedAuthenticators, which
                // always includes DEVICE_CREDENTIAL.
                val canAuthenticate = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    biometricManager.canAuthenticate(allowedAuthenticators)
                } else{
                    @Suppress("DEPRECATION")
                    biometricManager.canAuthenticate()
                }

                // Only three error codes get their own strings; any other status lands in the
                // UNKNOWN_ERROR branch.
                when (canAuthenticate) {
                    BiometricManager.BIOMETRIC_SUCCESS -> {
                    map.putBoolean("available", true)
                    // The success branch writes no "error" key, while every failure branch sets
                    // biometryType to "None".
                    map.putString("biometryType", getBiometryType())
                    map.putBoolean("hasDeviceCredentials", hasDeviceCredentials())
                }
                 BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    map.putBoolean("available", false)
                    map.putString("error", "BIOMETRIC_ERROR_HW_UNAVAILABLE") 
                    map.putString("biometryType", "None")
                }
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    map.putBoolean("available", false)
                    map.putString("error", "BIOMETRIC_ERROR_NONE_ENROLLED")
                    map.putString("biometryType", "None")
                }
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    map.putBoolean("available", false)
                    map.putString("error", "BIOMETRIC_ERROR_NO_HARDWARE")
                    map.putString("biometryType", "None")
                }
                else -> {
                    map.putBoolean("available", false)
                    map.putString("error", "UNKNOWN_ERROR")
                    map.putString("biometryType", "None")
                }
            }

            promise.resolve(map)
            } catch (e: Exception) {
                // Exceptions still resolve, never reject, so callers always receive a map with
                // "available".
                map.putBoolean("available", false)
                map.putString("error", "Error detecting biometrics availability: ${e.message}")
                map.putString("biometryType", "None")
                promise.resolve(map)
            }
        }
    }

    override fun simplePrompt(
        options: ReadableMap,
        promise: Promise
    ) {
        UiThreadUtil.runOnUiThread {
            try {
                // BiometricPrompt needs a FragmentActivity, so a missing activity or one of
                // another type both resolve E_NO_ACTIVITY.
                val activity = currentActivity as? FragmentActivity

                if (activity == null) {
                    val map = WritableNativeMap()
                    map.putBoolean("success", false)
                    map.putString("code", "E_NO_ACTIVITY")
                    map.putString("message", "No activity available")
                    promise.resolve(map)
                    return@runOnUiThread
                }

                // Callbacks run on the main executor, the same thread this block was posted to.
                val executor = ContextCompat.getMainExecutor(reactApplicationContext)
                val promptInfo = generatePromptInfo(options)

                val biometricPrompt = BiometricPrompt(activity, executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        // Only success and error are overridden, so a single unrecognised attempt
                        // leaves the promise pending until one of these two fires.
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            val resultMap = WritableNativeMap()
                            resultMap.putBoolean("success", true)
                            promise.resolve(resultMap)
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            val resultMap = WritableNativeMap()
                            resultMap.putBoolean("success", false)
                            // The numeric platform code is embedded as is, for example errorCode
                            // 10 gives "E_AUTH_10".
                            resultMap.putString("code", "E_AUTH_$errorCode")
                            resultMap.putString("message", errString.toString())
                            promise.resolve(resultMap)
                        }
                    })

                biometricPrompt.authenticate(promptInfo)
            } catch (e: Exception) {
                // Failures while building the prompt info or starting authentication resolve with
                // E_AUTH_FAILED instead of rejecting.
                val resultMap = WritableNativeMap()
                resultMap.putBoolean("success", false)
                resultMap.putString("code", "E_AUTH_FAILED")
                resultMap.putString("message", "Authentication failed: ${e.message}")
                promise.resolve(resultMap)
            }
        }
    }

    private val isCurrentSDKMarshmallowOrLater: Boolean
        get() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M

    /**
     * True for API 29 and below, the range in which generatePromptInfo sets a negative button.
     */
    private val isCurrentSDK29OrEarlier: Boolean
        get() = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q

    /**
     * Null values for the title or description fall back to empty strings, and a null cancel label
     * falls back to "Cancel".
     */
    private fun generatePromptInfo(readableMap: ReadableMap): BiometricPrompt.PromptInfo {
        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(readableMap.getString("promptMessage") ?: "")
            .setDescription(readableMap.getString("description") ?: "")
        // The two API ranges never overlap, so the builder never gets both DEVICE_CREDENTIAL and a
        // negative button; on API 29 and below no authenticators are set and the negative button
        // text is supplied instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            promptInfoBuilder.setAllowedAuthenticators(getAllowedAuthenticators())
        }
        if (isCurrentSDK29OrEarlier) {
            promptInfoBuilder.setNegativeButtonText(
                readableMap.getString("cancelButtonText") ?: "Cancel"
            )
        }
        return promptInfoBuilder.build()
    }

    /**
     * Chooses the strongest class that currently succeeds: if STRONG fails but WEAK succeeds, the
     * result is BIOMETRIC_WEAK or DEVICE_CREDENTIAL; if both fail, it falls back to
     * BIOMETRIC_STRONG or DEVICE_CREDENTIAL, so the mask always carries DEVICE_CREDENTIAL.
     */
    private fun getAllowedAuthenticators(): Int {
        val biometricManager = BiometricManager.from(reactApplicationContext)

        return when {
            biometricManager.canAuthenticate(BIOMETRIC_STRONG) == 
                BiometricManager.BIOMETRIC_SUCCESS -> BIOMETRIC_STRONG or DEVICE_CREDENTIAL
                    
            biometricManager.canAuthenticate(BIOMETRIC_WEAK) == 
                BiometricManager.BIOMETRIC_SUCCESS -> BIOMETRIC_WEAK or DEVICE_CREDENTIAL

            else -> BIOMETRIC_STRONG or DEVICE_CREDENTIAL
        }
    }

    private fun getBiometryType(): String {
        return try {
            val biometricManager = BiometricManager.from(reactApplicationContext)
            val packageManager = reactApplicationContext.packageManager

            // Hardware feature lookups; their results do not affect the returned type
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                packageManager.hasSystemFeature("android.hardware.biometrics.face")
            }
            packageManager.hasSystemFeature("android.hardware.fingerprint")
            packageManager.hasSystemFeature("android.hardware.biometrics.iris")

            // All three successful branches return the same label, so the order only decides which
            // check ends the evaluation first.
            when {
                biometricManager.canAuthenticate(BIOMETRIC_STRONG) ==
                    BiometricManager.BIOMETRIC_SUCCESS ->
                        "Biometrics" // Check for strong biometrics first

                biometricManager.canAuthenticate(BIOMETRIC_WEAK) ==
                    BiometricManager.BIOMETRIC_SUCCESS ->
                        "Biometrics" // Check for weaker biometrics

                biometricManager.canAuthenticate(DEVICE_CREDENTIAL) ==
                    BiometricManager.BIOMETRIC_SUCCESS ->
                        "Biometrics" // Check for device credentials (PIN, pattern)

                else -> "None" // No biometric methods available
            }
        } catch (_: Exception) {
            "None" // Return "None" in case of any exception
        }
    }

    /**
     * Read only in the success branch of isSensorAvailable, and any exception is reported as
     * false.
     */
    private fun hasDeviceCredentials(): Boolean {
        return try {
            val biometricManager = BiometricManager.from(reactApplicationContext)
            biometricManager.canAuthenticate(DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        /**
         * Returned by getName as the module's registered name.
         */
        const val NAME = "NativeBiometrics"
    }
}

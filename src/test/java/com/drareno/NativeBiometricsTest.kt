/*
 * Covers NativeBiometrics with Robolectric's biometric shadows. Support and sensor availability
 * follow the shadow's settings. simplePrompt resolves with success once the current prompt session
 * authenticates. Each authenticator code maps to a named error. A prompt without an activity, or
 * one that ends in an error, still resolves, carrying a code rather than rejecting.
 */
package com.drareno

import android.hardware.biometrics.BiometricManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class NativeBiometricsTest {
    private val biometrics get() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))

    private fun call(method: String, vararg args: Any?) = host.call("NativeBiometrics", method, *args)!!

    private fun prompt() = call("simplePrompt", mapOf("promptMessage" to "Sign in", "description" to "Nexo"))

    @Test
    fun supportedSensorAndPromptSucceed() {
        biometrics.setCanAuthenticate(true)
        assertEquals(true, call("isSupported").value)
        assertEquals(mapOf("available" to true, "biometryType" to "Biometrics", "hasDeviceCredentials" to true),
            call("isSensorAvailable").value)

        launch()
        val promise = prompt()
        // Idling before and after completing the session lets posted work show the prompt and
        // deliver its result.
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(mapOf("success" to true), promise.value)
    }

    @Test
    fun unsupportedAndEachSensorError() {
        biometrics.setCanAuthenticate(false)
        assertEquals(false, call("isSupported").value)
        // Each authenticator code set on the shadow maps to an error name, and 15 falls to
        // UNKNOWN_ERROR.
        for ((code, error) in listOf(1 to "BIOMETRIC_ERROR_HW_UNAVAILABLE", 11 to "BIOMETRIC_ERROR_NONE_ENROLLED",
                12 to "BIOMETRIC_ERROR_NO_HARDWARE", 15 to "UNKNOWN_ERROR")) {
            biometrics.setAuthenticatorType(code)
            assertEquals(mapOf("available" to false, "error" to error, "biometryType" to "None"), call("isSensorAvailable").value)
        }
    }

    @Test
    fun promptErrorAndNoActivity() {
        assertEquals("E_NO_ACTIVITY", (prompt().value as Map<*, *>)["code"])

        biometrics.setCanAuthenticate(true)
        launch()
        val promise = prompt()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        idle()
        // The error number is appended to E_AUTH_, so error 7 yields E_AUTH_7 with the prompt's
        // message.
        assertEquals(mapOf("success" to false, "code" to "E_AUTH_7", "message" to "Too many attempts"), promise.value)
    }
}

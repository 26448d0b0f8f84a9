package com.drareno

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import org.json.JSONObject

/**
 * Handles token activation intents from Google Wallet.
 * When Google Wallet initiates card setup, it sends an intent with base64 encoded
 * JSON containing panReferenceID, tokenRequestorID, and tokenReferenceID.
 */
object TokenActivationHandler {
    private const val TAG = "TokenActivationHandler"

    /**
     * Only intents whose action equals this exact string are processed by
     * handleTokenActivationIntent; every other action returns before any caller check.
     */
    const val ACTION_TOKEN_ACTIVATION = "com.drareno.a2a"

    private const val GOOGLE_WALLET_PACKAGE = "com.google.android.gms"
    
    /**
     * Whether this activity is currently handling a token activation flow
     * and needs to return a result to Google Wallet
     */
    @Volatile
    var hasPendingTokenActivationResult: Boolean = false
        private set

    /**
     * Inspects the intent extras
     */
    fun logIntentDebug(intent: Intent, callingPackage: String?, callingActivity: String?) {
        val extras = intent.extras
        if (extras != null) {
            for (key in extras.keySet()) {
                if (key == "android.intent.extra.TEXT") {
                    extras.getString(key)
                }
            }
            return
        }
        Log.d(TAG, "No extras")
    }

    /**
     * Parsed token activation data from the base64 encoded JSON
     */
    data class ActivationParams(
        val panReferenceID: String = "",
        val tokenRequestorID: String = "",
        val tokenReferenceID: String = "",
        val panLast4: String = "",
        val rawData: String = ""
    ) {
        fun toBundle(): Bundle = Bundle().apply {
            putString("panReferenceID", panReferenceID)
            putString("tokenRequestorID", tokenRequestorID)
            putString("tokenReferenceID", tokenReferenceID)
            putString("panLast4", panLast4)
            putString("rawData", rawData)
        }
    }

    /**
     * Parse token activation data from intent
     * Google Wallet sends base64 encoded JSON in EXTRA_TEXT
     */
    fun parseActivationData(intent: Intent): ActivationParams? {
        try {
            // Get base64 encoded data from EXTRA_TEXT
            val base64Data = intent.getStringExtra(Intent.EXTRA_TEXT)
            // Only a null extra is rejected here. Payloads that are empty, not valid base64 or not
            // valid JSON throw below and end in the catch, which returns null.
            if (base64Data == null) {
                Log.e(TAG, "EXTRA_TEXT is null or empty")
                return null
            }

            // Decode base64
            val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)
            val decodedData = String(decodedBytes, Charsets.UTF_8)

            // Parse JSON
            val json = JSONObject(decodedData)
            
            // A missing key becomes an empty string instead of failing, so a JSON object with none
            // of these fields still produces ActivationParams with blank IDs.
            val panReferenceID = json.optString("panReferenceID", "")
            val tokenRequestorID = json.optString("tokenRequestorID", "")
            val tokenReferenceID = json.optString("tokenReferenceID", "")
            val panLast4 = json.optString("panLast4", "")
            
            return ActivationParams(
                panReferenceID = panReferenceID,
                tokenRequestorID = tokenRequestorID,
                tokenReferenceID = tokenReferenceID,
                panLast4 = panLast4,
                rawData = decodedData
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse activation data", e)
            return null
        }
    }

    /**
     * Create a deep link URI with activation parameters
     * Format: nexo://card/token-activation?panReferenceID=XXX&tokenReferenceID=YYY&...
     */
    fun createDeepLinkIntent(params: ActivationParams): Intent {
        // Each value is percent-encoded so that & or = inside an ID cannot split the query. For
        // example, "a&b" becomes "a%26b".
        val deepLinkUrl = buildString {
            append("nexo://card/token-activation")
            append("?panReferenceID=${android.net.Uri.encode(params.panReferenceID)}")
            append("&tokenReferenceID=${android.net.Uri.encode(params.tokenReferenceID)}")
            append("&panLast4=${android.net.Uri.encode(params.panLast4)}")
            append("&tokenRequestorID=${android.net.Uri.encode(params.tokenRequestorID)}")
        }
        
        // The extras carry the same values as the query string, so readers of this intent do not
        // need to parse the URI.
        return Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(deepLinkUrl)
            // Add activation params as bundle extras for easy access
            putExtra("tokenActivationParams", params.toBundle())
            putExtra("fromTokenActivation", true)
        }
    }

    /**
     * Verify caller is Google Wallet
     */
    private fun isCallerGoogleWallet(activity: Activity): Boolean {
        // callingPackage is null unless the activity was started for a result, so a plain
        // startActivity launch always fails this check.
        val callingPackage = activity.callingPackage
        val isValid = callingPackage == GOOGLE_WALLET_PACKAGE
        if (!isValid) {
            android.util.Log.w(TAG, "Invalid a2a caller. Expected $GOOGLE_WALLET_PACKAGE, got: $callingPackage")
        }
        return isValid
    }

    /**
     * Process the incoming token activation intent.
     * Intents with any other action are ignored.
     */
    fun handleTokenActivationIntent(activity: Activity, intent: Intent?) {
        if (intent == null) {
            return
        }

        // Only our custom action is handled
        val action = intent.action
        val shouldHandle = action == ACTION_TOKEN_ACTIVATION

        if (!shouldHandle) {
            return
        }

        // Debug logging
        val callingPackage = activity.callingPackage
        val callingActivity = activity.callingActivity?.className
        logIntentDebug(intent, callingPackage, callingActivity)
        
        // The caller is checked before parsing, so a payload from any other package never becomes
        // a deep link.
        if (!isCallerGoogleWallet(activity)) {
            Log.e(TAG, "Aborting token activation: caller is not Google Wallet")
            // The result is set first. finish() runs 300 ms later, and the process is killed 300
            // ms after that.
            activity.setResult(Activity.RESULT_CANCELED)
            Handler(Looper.getMainLooper()).postDelayed({
                activity.finish()
                killProcessAfterResultDelivered()
            }, 300L)
            return
        }

        // Parse activation data from intent
        val params = parseActivationData(intent)
        
        if (params == null) {
            Log.e(TAG, "Failed to parse activation data")
            hasPendingTokenActivationResult = true
            activity.setResult(Activity.RESULT_CANCELED)
            Handler(Looper.getMainLooper()).postDelayed({
                activity.finish()
                killProcessAfterResultDelivered()
            }, 300L)
            return
        }

        // Mark that we have a pending token activation result to return
        hasPendingTokenActivationResult = true
        
        // Create deep link intent and set it as activity intent so React Native can handle it
        val deepLinkIntent = createDeepLinkIntent(params)
        // Replacing the activity intent means later reads of activity.intent return the deep link
        // instead of the original payload.
        activity.intent = deepLinkIntent
        
        // Emit the URL to React Native so deep linking works
        val urlToEmit = deepLinkIntent.data?.toString()
        // The emit does nothing when no module instance or active React instance exists yet. In
        // that case, only the replaced activity intent carries the URL.
        activity.runOnUiThread {
            TokenActivationModule.emitUrlToReactNative(urlToEmit)
        }
    }
    
    /**
     * Called by the React Native module when the native onboarding is complete
     * and we need to send the result back to Google Wallet
     */
    fun finishTokenActivationWithResult(activity: Activity, response: String) {
        // The flag is cleared by the first successful finish or back press, so repeated calls stop
        // here.
        if (!hasPendingTokenActivationResult) {
            Log.w(TAG, "finishTokenActivationWithResult called but no pending token activation")
            return
        }
        
        val isFinishing = activity.isFinishing
        val isDestroyed = activity.isDestroyed
        
        // This returns without clearing the flag, so a later call on a live activity can still
        // deliver the result.
        if (isFinishing || isDestroyed) {
            Log.w(TAG, "Activity is finishing or destroyed, cannot finish with result")
            return
        }
        
        try {
            val resultIntent = Intent()
            resultIntent.putExtra("BANKING_APP_ACTIVATION_RESPONSE", response)
            
            Log.d(TAG, "Finishing token activation with result: $response")
            
            // The flag is cleared before the delayed finish, so calls made during the 300 ms
            // window return early.
            hasPendingTokenActivationResult = false
            activity.setResult(Activity.RESULT_OK, resultIntent)
            
            // Delay finish to allow result delivery to complete
            Handler(Looper.getMainLooper()).postDelayed({
                activity.finish()
                killProcessAfterResultDelivered()
            }, 300L)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error finishing token activation with result", e)
        }
    }
    
    /**
     * Handle back press during token activation - ensures we return CANCELED
     * Returns true if we handled the back press (with delayed finish), false if we should let it proceed normally
     */
    fun handleBackPressed(activity: Activity): Boolean {
        // Returning false leaves normal back handling to the caller when no activation is pending.
        if (!hasPendingTokenActivationResult) {
            return false
        }
        
        val resultIntent = Intent()
        resultIntent.putExtra("BANKING_APP_ACTIVATION_RESPONSE", "declined")
        activity.setResult(Activity.RESULT_CANCELED, resultIntent)
        hasPendingTokenActivationResult = false
        
        // Delay finish to allow result delivery to complete
        Handler(Looper.getMainLooper()).postDelayed({
            activity.finish()
            killProcessAfterResultDelivered()
        }, 300L)
        
        return true
    }

    /**
     * Terminates the app process shortly after the result has been delivered.
     */
    private fun killProcessAfterResultDelivered() {
        // The kill runs about 600 ms after setResult. It ends every activity in the process and
        // resets all in-memory state, including the pending flag.
        Handler(Looper.getMainLooper()).postDelayed({
            android.os.Process.killProcess(android.os.Process.myPid())
        }, 300L)
    }
}

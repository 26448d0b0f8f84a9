/*
 * React Native module that opens a local file in another app through an ACTION_VIEW intent and
 * reports to JS when the viewer opens and when it closes. The open method checks that the file
 * exists, builds a content URI through FileProvider (or a plain file URI), guesses the MIME type
 * from the extension, optionally wraps the intent in a chooser and launches it for a result. The
 * promise settles right after launch. Because the module registers itself as an activity listener
 * at construction, onActivityResult can match the request code and emit the dismiss event.
 */
package com.drareno

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File

class FileViewer(private val reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext), 
    ActivityEventListener {

    companion object {
        /**
         * Tags the viewer launch so that onActivityResult reacts only to results from this launch.
         */
        private const val REQUEST_CODE_VIEW = 9999
    }

    init {
        // Without this registration onActivityResult is never called, so RNFileViewerDidDismiss
        // would never be sent.
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = "FileViewer"

    /**
     * A null params value emits the event with no payload.
     */
    private fun sendEvent(eventName: String, params: WritableMap? = null) {
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } catch (e: Exception) {
            // Event delivery failures are ignored
        }
    }

    @ReactMethod
    fun open(path: String, options: ReadableMap?, promise: Promise) {
        try {
            val file = File(path)
            // Rejects before any event is sent, so JS sees no open or dismiss event for a missing
            // file.
            if (!file.exists()) {
                promise.reject("E_FILE_NOT_FOUND", "File not found at path: $path")
                return
            }

            val uri: Uri = try {
                FileProvider.getUriForFile(
                    reactContext,
                    "${reactContext.packageName}.provider",
                    file
                )
            } catch (e: Exception) {
                // Fall back to a plain file URI
                Uri.fromFile(file)
            }

            val mimeType = getMimeType(file) ?: "*/*"

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // Lets the receiving app read the content URI without holding storage permission
                // itself.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // The hasKey check keeps an absent key from being read; an absent key or a null
            // options map gives false.
            val showOpenWithDialog = options?.takeIf { it.hasKey("showOpenWithDialog") }?.getBoolean("showOpenWithDialog") ?: false
            val showAppsSuggestions = options?.takeIf { it.hasKey("showAppsSuggestions") }?.getBoolean("showAppsSuggestions") ?: false

            // Show a chooser when either open-with option is requested; a missing option counts as false
            val finalIntent = if (showOpenWithDialog || showAppsSuggestions) {
                // The null argument leaves the chooser without a custom title.
                Intent.createChooser(intent, null)
            } else {
                intent
            }

            val currentActivity = this.currentActivity
            // Checked before RNFileViewerDidOpen is sent, so no open event goes out when there is
            // no Activity.
            if (currentActivity == null) {
                promise.reject("E_NO_ACTIVITY", "No active Activity to present the viewer.")
                return
            }

            sendEvent("RNFileViewerDidOpen")
            
            currentActivity.startActivityForResult(finalIntent, REQUEST_CODE_VIEW)
            
            // Resolves as soon as the launch call returns, before the user closes the viewer; the
            // close is reported only through the dismiss event.
            promise.resolve(null)
        } catch (e: Exception) {
            // If the launch throws (for example ActivityNotFoundException when no app handles the
            // intent), RNFileViewerDidOpen has already been sent.
            promise.reject("E_FILE_VIEWER", e.message, e)
        }
    }

    private fun getMimeType(file: File): String? {
        // Taken from the file name itself, which need not be a valid URL (spaces, for example).
        val extension = file.extension
        // For example, "Report.PDF" gives "PDF", which is lowercased to "pdf" before the lookup; a
        // blank extension returns null.
        return if (!extension.isNullOrBlank()) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
        } else {
            null
        }
    }

    /**
     * The result code and data are ignored, so any return from the viewer counts as a dismissal.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_VIEW) {
            sendEvent("RNFileViewerDidDismiss")
        }
    }

    override fun onNewIntent(intent: Intent) {}
}

/*
 * Builds the User-Agent for backend calls from the app's package name and version, the library
 * name, the Android release, and the device maker and model.
 */
package de.zalvenex.library.api.network

import android.app.Activity
import android.os.Build

/**
 * The User-Agent of every backend call: the app, this library, the OS and the device.
 */
class UserAgentInfo(
    private val appName: String,
    private val appVersion: String,
    private val osVersion: String,
    private val device: String
) {
    /**
     * Gives for example a/1.0 (ZalvenexAuthenticationLibrary; Android 13; Maker Model).
     */
    override fun toString() = "$appName/$appVersion ($LIBRARY_NAME; Android $osVersion; $device)"

    companion object {
        private const val LIBRARY_NAME = "ZalvenexAuthenticationLibrary"

        /**
         * Reads the versionName of the app's own package; a null versionName or release becomes
         * unknown.
         */
        fun getDeviceInfo(activity: Activity): UserAgentInfo {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            return UserAgentInfo(
                activity.packageName,
                packageInfo.versionName ?: "unknown",
                Build.VERSION.RELEASE ?: "unknown",
                "${Build.MANUFACTURER} ${Build.MODEL}"
            )
        }
    }
}

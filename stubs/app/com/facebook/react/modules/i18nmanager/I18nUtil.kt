// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.modules.i18nmanager

import android.content.Context

/** Keeps the app's right-to-left settings in its shared preferences. */
class I18nUtil private constructor() {
    companion object {
        private const val PREFS = "I18nUtil"
        private const val ALLOW_RTL = "allowRTL"

        val instance = I18nUtil()
    }

    fun allowRTL(context: Context, allowRTL: Boolean) {
        prefs(context).edit().putBoolean(ALLOW_RTL, allowRTL).apply()
    }

    fun isRTLAllowed(context: Context): Boolean = prefs(context).getBoolean(ALLOW_RTL, false)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

/*
 * Starts the app under Robolectric and prints what React Native can reach. The application's
 * onCreate has already built the host, and the activity is then brought to the resumed state. The
 * output tells whether React's context holds that same activity as current.
 */
package com.drareno

import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.modules.i18nmanager.I18nUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Example: the app starts (MainApplication, then MainActivity) and shows what React Native can reach. */
@RunWith(RobolectricTestRunner::class)
class AppStartExample {
    @Test
    fun run() {
        // The cast throws ClassCastException unless Robolectric created a MainApplication.
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val host = app.reactNativeHost
        println("native modules: ${host.modules.keys.joinToString()}")
        println("view managers: ${host.viewManagers.keys.joinToString()}")
        // setup() runs create, start and resume in order.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val current: Any? = host.reactApplicationContext.currentActivity
        println("started ${activity::class.simpleName}; React's current activity is it: ${current === activity}")
        println("RTL allowed: ${I18nUtil.instance.isRTLAllowed(app)}; night mode follows system: " +
            "${AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM}")
    }
}

/*
 * Checks app start-up under Robolectric. The React host must register exactly the listed native
 * modules and view managers. Launching MainActivity must make it the React context's current
 * activity. Right-to-left layout must be allowed, and the night mode must end up following the
 * system.
 */
package com.drareno

import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.modules.i18nmanager.I18nUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startRegistersEveryModuleAndViewManagerAndSetsUpMainActivity() {
        // Starts from a different mode so the final assertion proves that start-up changed it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        assertEquals(
            setOf("FileViewer", "GoogleWalletModule", "GooglePayModule", "MarketingCloudNotificationsModule",
                "MarketingCloudPreferencesModule", "TokenActivationModule", "NativeBiometrics"),
            host.modules.keys
        )
        assertEquals(setOf("GooglePayImageView", "GoogleWalletImageView"), host.viewManagers.keys)

        val activity = launch()
        assertSame(activity, host.reactApplicationContext.currentActivity)
        assertTrue(I18nUtil.instance.isRTLAllowed(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }
}

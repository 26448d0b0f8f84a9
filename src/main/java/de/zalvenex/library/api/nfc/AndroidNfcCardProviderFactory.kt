/*
 * Builds an NFC card provider for an activity with fixed timing settings; an IOException from
 * building is logged, reported through onNfcNotActivated, and turned into a null result.
 */
package de.zalvenex.library.api.nfc

import android.app.Activity
import de.zalvenex.eid.card.CustomAndroidNFCCardProviderBuilder
import de.zalvenex.eid.card.api.CardProvider
import de.zalvenex.library.LogUtil
import de.zalvenex.library.api.core.CardProviderFactory
import java.io.IOException

class AndroidNfcCardProviderFactory : CardProviderFactory {
    override fun create(activity: Activity, onNfcNotActivated: () -> Unit): CardProvider? {
        return try {
            CustomAndroidNFCCardProviderBuilder()
                .activity(activity)
                .searchTimeoutMs(360_000)
                .presenceCheckDelayMs(1000)
                .isoDepTimeoutMs(5000)
                .removalCheckIntervalMs(100)
                .build()
        } catch (e: IOException) {
            LogUtil.getLogger(javaClass).warn(e.localizedMessage)
            onNfcNotActivated()
            null
        }
    }
}

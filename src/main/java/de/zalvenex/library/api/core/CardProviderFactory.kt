package de.zalvenex.library.api.core

import android.app.Activity
import de.zalvenex.eid.card.api.CardProvider

interface CardProviderFactory {
    /**
     * Null when no card provider can be built; onNfcNotActivated has then been called.
     */
    fun create(activity: Activity, onNfcNotActivated: () -> Unit): CardProvider?
}

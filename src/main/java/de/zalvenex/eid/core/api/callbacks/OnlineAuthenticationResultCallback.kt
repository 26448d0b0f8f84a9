package de.zalvenex.eid.core.api.callbacks

import java.net.URL

/**
 * How an online authentication ends, but for onWrongCard, after which it waits for another card. onError
 * covers every other failure (TC token, eID server, card answers); onStopped follows a stop of the process.
 */
interface OnlineAuthenticationResultCallback : ResultCallback {
    /** The eID server has the card's data; the caller goes on at the refresh address. */
    fun onRefreshAddress(refreshAddress: URL, documentSignerNumber: Int?)
    fun onWrongCard()
    fun onCardBlocked()
    fun onCardDeactivated()
    fun onCardPermanentlyLost()
    fun onConnectionTimeout()
    fun onExtendedLengthUnsupported()
}

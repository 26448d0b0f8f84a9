package de.zalvenex.library.core

import de.zalvenex.library.network.model.RefreshAddress
import java.util.HashMap

/**
 * What the eID core reports about a PIN authentication, as EidCoreCommunicator hands it on.
 */
interface CoreCommunicatorCallback {
    fun onChatAndCertAvailable(certificateInfo: HashMap<String, String>, dataToBeRead: Array<String>)
    fun onConnectionTimeout()
    fun onEidCardFound()
    fun onEidCardLost()
    fun onEidCardPermanentlyLostError()
    fun onCardBlockedError()
    fun onWrongCard()
    fun onCardDeactivated()
    fun onRefreshAddressDetermined(refreshAddress: RefreshAddress, certificateSerialNumber: Int?)
    fun onCorePaosError()
    fun onElNotSupportedError()
    fun onProgressChanged(newProgress: Int)
}

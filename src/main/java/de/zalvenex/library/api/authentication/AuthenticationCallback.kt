package de.zalvenex.library.api.authentication

import de.zalvenex.library.api.CheckFailedReason
import de.zalvenex.library.api.ConnectionTimeoutCallback
import de.zalvenex.library.api.RequiredData
import de.zalvenex.library.api.authentication.document.DocumentBuilder

interface AuthenticationCallback : ConnectionTimeoutCallback {
    fun onEidCardFound()
    fun onEidCardLost()
    fun onEidCardCheckFailed(reason: CheckFailedReason)
    fun onAuthenticationProgress(progress: Int)
    fun onAdditionalDataRequired(requiredData: RequiredData)
    fun onImagesRequired(documentBuilder: DocumentBuilder)
    fun onReturnUrl(returnUrl: String)
    fun onSuccess(resultToken: String)
    fun onProcessTerminated(reason: PinTerminationReason)

    /**
     * The PIN given last was wrong; call pinAuthentication again with the right one.
     */
    fun onPinWrong(triesLeft: Int)

    /**
     * The PIN is suspended: the card wants its CAN (setCan) before the PIN is tried again.
     */
    fun onCanRequired()
}

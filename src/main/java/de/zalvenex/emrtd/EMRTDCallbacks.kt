/*
 * State and result callbacks of an eMRTD read, adding success and card outcomes to ResultCallback.
 */
package de.zalvenex.emrtd

import de.zalvenex.eid.core.api.callbacks.ResultCallback

interface EMRTDStateCallback {
    fun onStateChanged(state: EMRTDState)
}

interface EMRTDResultCallback : ResultCallback {
    fun onSuccess(result: EMRTDResult)
    fun onCardUnrecoverablyLost()
    fun onNoEMRTDCard()
}

/*
 * Forwards eMRTD events to the callbacks held by an EMRTDContext, logging each one and passing the
 * callback invocation as a lambda to CallbackManager.call.
 */
package de.zalvenex.emrtd

import de.zalvenex.eid.core.callback.CallbackHelper
import de.zalvenex.eid.core.callback.CallbackManager

import org.slf4j.LoggerFactory

class EMRTDCallbackHelper constructor(
    val callbackManager: CallbackManager,
    val ctx: EMRTDContext
) :
    CallbackHelper(callbackManager, ctx) {
    companion object {
        private val LOGGER = LoggerFactory.getLogger(EMRTDCallbackHelper::class.java)
    }

    fun fireStateChanged(emrtdState: EMRTDState) {
        LOGGER.info("State changed to $emrtdState")
        // The callback is looked up on ctx inside the lambda, so the lookup happens whenever call
        // runs it, not when this method is entered.
        callbackManager.call { ctx.emrtdStateCallback.onStateChanged(emrtdState) }
    }

    fun cardUnrecoverablyLost() {
        LOGGER.info("Calling onCardUnrecoverablyLost")
        callbackManager.call { ctx.resultCallback().onCardUnrecoverablyLost() }
    }

    fun noEMRTDCard() {
        LOGGER.info("Calling onNoEMRTDCard")
        callbackManager.call { ctx.resultCallback.onNoEMRTDCard() }
    }
}

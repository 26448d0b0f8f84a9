package de.zalvenex.eid.core.callback

import de.zalvenex.eid.core.api.callbacks.PasswordCallback
import de.zalvenex.eid.core.api.callbacks.PasswordCallbackProvider
import de.zalvenex.eid.core.api.passwords.Password
import de.zalvenex.eid.core.api.process.BaseContext

/**
 * Sends the result and card status calls of a process through its callback manager.
 */
open class CallbackHelper(private val manager: CallbackManager, private val context: BaseContext<*>) {
    fun callError() = manager.call { context.resultCallback().onError() }
    fun callStopped() = manager.call { context.resultCallback().onStopped() }
    fun cardFound() = manager.call { context.cardStatusCallback().onCardFound() }
    fun cardLost() = manager.call { context.cardStatusCallback().onCardLost() }
}

/**
 * Asks the context's password callback for a password and waits for the answer.
 */
class PasswordCallbackHelper<P : Password>(
    private val manager: CallbackManager,
    private val provider: PasswordCallbackProvider<PasswordCallback<P>>,
) {
    @Throws(CallbackException::class)
    fun askForPassword(): P = manager.ask { provider.passwordCallback().onPasswordRequired(it) }

    @Throws(CallbackException::class)
    fun passwordWrong(triesLeft: PasswordCallback.TriesLeft): P =
        manager.ask { provider.passwordCallback().onPasswordWrong(triesLeft, it) }
}

package de.zalvenex.eid.core.pace

import de.zalvenex.eid.card.api.ByteArray
import de.zalvenex.eid.core.StopException
import de.zalvenex.eid.core.api.callbacks.PasswordCallback
import de.zalvenex.eid.core.api.passwords.Password
import de.zalvenex.eid.core.callback.CallbackException
import de.zalvenex.eid.core.support.Optional

/** Supplies the CHAT (encoded 7F4C object) that MSE:Set AT of PACE carries, if any. */
fun interface PaceChatSupplier {
    fun get(): Optional<ByteArray>
}

/** Where PACE gets its password, and a new one after a wrong one. */
interface PacePasswordCallbacks<P : Password> {
    @Throws(CallbackException::class, StopException::class)
    fun password(): P

    @Throws(CallbackException::class, StopException::class)
    fun wrongPassword(triesLeft: PasswordCallback.TriesLeft): P
}

class PacePasswordSupplier<P : Password>(
    private val passwordSupplier: () -> P,
    private val wrongPasswordSupplier: (PasswordCallback.TriesLeft) -> P,
) : PacePasswordCallbacks<P> {
    override fun password(): P = passwordSupplier()
    override fun wrongPassword(triesLeft: PasswordCallback.TriesLeft): P = wrongPasswordSupplier(triesLeft)
}

/** PACE could not be completed (no supported protocol, card error, failed token check, no password). */
class PaceExecutionException @JvmOverloads constructor(message: String, cause: Throwable? = null) : Exception(message, cause)

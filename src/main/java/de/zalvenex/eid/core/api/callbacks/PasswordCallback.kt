package de.zalvenex.eid.core.api.callbacks

import de.zalvenex.eid.core.api.passwords.Password

/**
 * Asks the user for a password. The answer goes to the receiver, from any thread.
 */
interface PasswordCallback<P : Password> {
    fun onPasswordRequired(receiver: PasswordReceiver<P>)
    fun onPasswordWrong(triesLeft: TriesLeft, receiver: PasswordReceiver<P>)

    /** Tries left for the password; UNLIMITED for MRZ and CAN. */
    class TriesLeft(val count: Int) {
        override fun toString() = if (count < 0) "UNLIMITED" else count.toString()

        companion object {
            @JvmField
            val UNLIMITED = TriesLeft(-1)
        }
    }
}

/** Takes the user's answer to a password request. */
interface PasswordReceiver<P> {
    fun setPassword(password: P)
    fun cancel()
}

interface PasswordCallbackProvider<T> {
    fun passwordCallback(): T
}

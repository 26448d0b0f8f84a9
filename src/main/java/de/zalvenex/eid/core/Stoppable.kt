package de.zalvenex.eid.core

import de.zalvenex.eid.core.support.Supplier

/**
 * The stop flag of a process.
 */
class Stoppable {
    @Volatile
    var isStop = false
        private set

    fun stop() {
        isStop = true
    }

    /** Base of the steps that end when a stop is asked. */
    open class StopReceiver(private val stopSupplier: Supplier<Boolean>) {
        fun shouldStop(): Boolean = stopSupplier.get()

        @Throws(StopException::class)
        fun checkStop() {
            if (shouldStop()) throw StopException()
        }
    }
}

class StopException : Exception("Process stopped")

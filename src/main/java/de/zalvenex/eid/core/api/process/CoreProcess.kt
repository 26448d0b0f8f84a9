package de.zalvenex.eid.core.api.process

/**
 * A process of the eID core, run on its own thread.
 */
interface CoreProcess {
    fun start()

    /** Asks the process to stop; it ends with the stopped callback. */
    fun stop()

    /** Waits for the process to end; true when it ended in time. */
    fun join(timeoutMs: Long): Boolean
}

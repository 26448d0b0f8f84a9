package de.zalvenex.eid.core.api.callbacks

/**
 * The result calls every process has in common.
 */
interface ResultCallback {
    fun onError()
    fun onStopped()
}

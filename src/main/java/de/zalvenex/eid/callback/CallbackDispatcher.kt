package de.zalvenex.eid.callback

/**
 * Runs the eID core's callbacks on the thread the app wants them on.
 */
fun interface CallbackDispatcher {
    fun dispatch(callback: Runnable)
}

package de.zalvenex.eid.callback

import android.os.Handler
import android.os.Looper

/**
 * Dispatches callbacks onto the Android main thread; a call made on the main thread runs at once.
 */
class AndroidCallbackDispatcher : CallbackDispatcher {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun dispatch(callback: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) callback.run() else handler.post(callback)
    }
}

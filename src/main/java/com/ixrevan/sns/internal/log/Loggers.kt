/*
 * Routes the SDK's warnings and errors to android.util.Log under the caller's tag, through one
 * shared Logger.
 */
package com.ixrevan.sns.internal.log

import android.util.Log

/** The SDK's loggers; [logger] writes to the platform log. */
object Loggers {
    val logger: Logger = object : Logger {
        override fun w(tag: String, message: String) {
            Log.w(tag, message)
        }

        // The throwable is passed on, so Log also writes its stack trace.
        override fun e(tag: String, message: String, throwable: Throwable) {
            Log.e(tag, message, throwable)
        }
    }

    interface Logger {
        fun w(tag: String, message: String)

        fun e(tag: String, message: String, throwable: Throwable)
    }
}

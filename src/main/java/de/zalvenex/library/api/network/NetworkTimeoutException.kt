package de.zalvenex.library.api.network

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.InterruptedIOException

class NetworkTimeoutException : Exception() {
    companion object {
        /**
         * True when e or one of its causes is a connect, read or request timeout.
         */
        fun instanceIsOfType(e: Exception): Boolean =
            generateSequence<Throwable>(e) { it.cause }.take(10).any {
                it is InterruptedIOException || it is ConnectTimeoutException || it is HttpRequestTimeoutException
            }
    }
}

/*
 * Shared connection timeout notice, extended by each flow's callback interface.
 */
package de.zalvenex.library.api

interface ConnectionTimeoutCallback {
    fun onConnectionTimeout()
}

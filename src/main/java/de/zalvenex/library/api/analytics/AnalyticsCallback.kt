/*
 * Receives analytics events, one EventData per onEvent call.
 */
package de.zalvenex.library.api.analytics

interface AnalyticsCallback {
    fun onEvent(eventData: EventData)
}

/*
 * One analytics event as three strings: category, key and value.
 */
package de.zalvenex.library.api.analytics

data class EventData(
    val category: String,
    val key: String,
    val value: String
)

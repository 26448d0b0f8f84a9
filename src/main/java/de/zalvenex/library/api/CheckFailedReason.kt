/*
 * Lists why a card check failed; it holds a single reason.
 */
package de.zalvenex.library.api

enum class CheckFailedReason {
    NO_EID_CARD
}

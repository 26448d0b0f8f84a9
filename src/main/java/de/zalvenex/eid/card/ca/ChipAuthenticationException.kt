/*
 * Signals a failed Chip Authentication with a message and an optional cause.
 */
package de.zalvenex.eid.card.ca

class ChipAuthenticationException @JvmOverloads constructor(message: String, cause: Throwable? = null) : Exception(message, cause)

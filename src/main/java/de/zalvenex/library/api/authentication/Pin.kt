package de.zalvenex.library.api.authentication

/**
 * The card's PIN, one digit per entry.
 */
class Pin(val pin: IntArray)

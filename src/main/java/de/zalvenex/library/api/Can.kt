package de.zalvenex.library.api

/**
 * The card access number printed on the card, one digit per entry.
 */
class Can(val can: IntArray)

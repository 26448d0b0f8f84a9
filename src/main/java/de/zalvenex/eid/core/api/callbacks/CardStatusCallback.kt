package de.zalvenex.eid.core.api.callbacks

/**
 * Told when a card comes into the field and when it is lost.
 */
interface CardStatusCallback {
    fun onCardFound()
    fun onCardLost()
}

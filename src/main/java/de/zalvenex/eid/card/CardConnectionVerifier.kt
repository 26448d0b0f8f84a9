package de.zalvenex.eid.card

import de.zalvenex.eid.card.api.Card

/**
 * Decides whether a card handed out by the provider can be used.
 */
fun interface CardConnectionVerifier {
    fun verify(card: Card): Boolean
}

/** Checks that the card is connected and, if asked, that it takes extended length APDUs. */
class DefaultCardConnectionVerifier(private val checkConnected: Boolean, private val checkExtendedLength: Boolean) :
    CardConnectionVerifier {
    override fun verify(card: Card) =
        (!checkConnected || card.isConnected) && (!checkExtendedLength || card.isExtendedLengthSupported)
}

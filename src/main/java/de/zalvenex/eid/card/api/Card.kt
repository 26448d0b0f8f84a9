package de.zalvenex.eid.card.api

/**
 * A card in the field.
 */
interface Card {
    /** Sends the command and returns the response as it came, whatever its status word. */
    @Throws(CardLostException::class, CardProcessingException::class)
    fun transmit(command: CommandAPDU<*>): ResponseAPDU

    /** Sends the command and reads its response; status words other than expected throw. */
    @Throws(CardLostException::class, CardProcessingException::class)
    fun <R> transceive(command: CommandAPDU<R>): R = command.parse(transmit(command))

    val isConnected: Boolean
    val isExtendedLengthSupported: Boolean
}

/**
 * Hands out the card brought into the field.
 */
interface CardProvider {
    /**
     * Waits for a card, at most the provider's search timeout; null when none came or stop() became
     * true meanwhile.
     */
    @Throws(CardProviderException::class)
    fun findCard(stop: () -> Boolean): Card?
}

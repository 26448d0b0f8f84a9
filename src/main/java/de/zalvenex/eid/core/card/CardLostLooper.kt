package de.zalvenex.eid.core.card

import de.zalvenex.eid.card.CardConnectionVerifier
import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardLostException
import de.zalvenex.eid.card.api.CardProvider
import de.zalvenex.eid.card.api.CardProviderException
import de.zalvenex.eid.core.StopException
import de.zalvenex.eid.core.Stoppable
import de.zalvenex.eid.core.callback.CallbackHelper
import de.zalvenex.eid.core.support.Optional
import de.zalvenex.eid.core.support.ThrowingSupplier

/**
 * Runs an action on the card and, when the card is lost during it, waits for the card to come back
 * and runs the action again. When no card comes (provider's search timeout), CardLostException
 * escapes; a stop request ends the wait with StopException.
 */
class CardLostLooper(
    private val stoppable: Stoppable,
    private val cardProvider: CardProvider,
    private val callbackHelper: CallbackHelper,
    private val cardConnectionVerifier: Optional<CardConnectionVerifier>,
) {
    private var card: Card? = null

    /** The card in the field, waiting for one if there is none. */
    val cardSupplier = ThrowingSupplier<Card, CardLostException> { currentCard() }

    @Throws(CardLostException::class, CardProviderException::class, StopException::class)
    private fun currentCard(): Card {
        card?.let { return it }
        val found = cardProvider.findCard { stoppable.isStop }
        if (stoppable.isStop) throw StopException()
        if (found == null) throw CardLostException("No card found")
        if (cardConnectionVerifier.isPresent && !cardConnectionVerifier.get().verify(found)) {
            throw CardLostException("Card connection not usable")
        }
        callbackHelper.cardFound()
        card = found
        return found
    }

    @Throws(CardLostException::class, CardProviderException::class, StopException::class)
    fun run(action: () -> Unit) {
        while (true) {
            if (stoppable.isStop) throw StopException()
            try {
                action()
                return
            } catch (e: CardLostException) {
                if (card == null) throw e
                card = null
                callbackHelper.cardLost()
            }
        }
    }
}

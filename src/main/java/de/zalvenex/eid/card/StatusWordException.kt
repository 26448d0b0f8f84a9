package de.zalvenex.eid.card

import de.zalvenex.eid.card.api.CardProcessingException

/**
 * The card answered with a status word other than 9000.
 */
open class StatusWordException(val sw: Int) : CardProcessingException("Status word %04X".format(sw))

package de.zalvenex.eid.card.api

/** The card answered, but not as expected (status word, format, cryptographic check). */
open class CardProcessingException @JvmOverloads constructor(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The card left the field. */
class CardLostException @JvmOverloads constructor(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The card holds no eMRTD application. */
class NoEMRTDCardException @JvmOverloads constructor(message: String, cause: Throwable? = null) : Exception(message, cause)

/** No card could be had from the card provider. */
class CardProviderException @JvmOverloads constructor(message: String, cause: Throwable? = null) : Exception(message, cause)

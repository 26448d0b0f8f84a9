/*
 * Exception carrying only a message, for wrongly given additional data.
 */
package de.zalvenex.library.api

class WrongAdditionalDataProvidedException(errorMsg: String) : Exception(errorMsg)

/*
 * Exception carrying only a message, for PIN authentication that has not succeeded.
 */
package de.zalvenex.library.api.authentication

class PinAuthenticationNotSucceededException(message: String) : Exception(message)

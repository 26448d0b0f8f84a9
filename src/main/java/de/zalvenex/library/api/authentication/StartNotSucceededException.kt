/*
 * Exception carrying only a message, for a start that did not succeed.
 */
package de.zalvenex.library.api.authentication

class StartNotSucceededException(message: String) : Exception(message)

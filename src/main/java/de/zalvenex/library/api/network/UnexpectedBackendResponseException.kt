/*
 * An Exception subclass that carries only a message, which may be null.
 */
package de.zalvenex.library.api.network

class UnexpectedBackendResponseException(message: String?) : Exception(message)

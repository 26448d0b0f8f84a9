/*
 * Exception for failed certificate pinning; its message may be null.
 */
package de.zalvenex.library.api.network

class CertificatePinningException(message: String?) : Exception(message)

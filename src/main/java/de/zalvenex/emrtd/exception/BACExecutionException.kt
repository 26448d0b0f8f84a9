/*
 * Checked exception with an optional message and an optional cause.
 */
package de.zalvenex.emrtd.exception

class BACExecutionException(
    override val message: String? = null,
    override val cause: Throwable? = null,
) : Exception(message, cause)

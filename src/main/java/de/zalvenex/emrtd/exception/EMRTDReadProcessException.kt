/*
 * Checked exception with a required message and optional cause.
 */
package de.zalvenex.emrtd.exception

class EMRTDReadProcessException(
    override val message: String,
    val throwable: Throwable? = null,
) : Exception(message, throwable)

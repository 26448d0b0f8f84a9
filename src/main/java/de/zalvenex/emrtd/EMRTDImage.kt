/*
 * Pairs raw image bytes with the MIME type naming their encoding.
 */
package de.zalvenex.emrtd

data class EMRTDImage(val bytes: ByteArray, val mimeType: String)

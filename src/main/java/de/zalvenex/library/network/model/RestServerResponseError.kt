/*
 * A decodable backend error body that is also an Exception, so callers can throw it as is.
 */
package de.zalvenex.library.network.model

import kotlinx.serialization.Serializable

/**
 * The backend's 400 body: {"code": 40001, "message": "..."}.
 */
@Serializable
class RestServerResponseError(
    val code: Int,
    override val message: String? = null
) : Exception() {
    override fun toString() = "RestServerResponseError(code=$code, message=$message)"
}

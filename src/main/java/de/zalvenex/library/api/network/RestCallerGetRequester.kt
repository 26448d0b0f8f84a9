/*
 * Runs one GET through the given ktor client and reports the outcome through the callback. Status
 * 200 is decoded into the expected type, and 400 becomes the backend's RestServerResponseError.
 * Any other status becomes UnexpectedBackendResponseException. Thrown exceptions are mapped to
 * timeout, response or pinning exceptions. An exception thrown by callback.onSuccess itself is
 * caught too and reported through onError.
 */
package de.zalvenex.library.api.network

import de.zalvenex.library.network.RestCaller
import de.zalvenex.library.network.model.RestServerResponseError
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.net.URL
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.slf4j.Logger

/**
 * One GET, mapped like RestCallerImpl.suspendPost: 200 is decoded with the serializer, 400 carries
 * a RestServerResponseError, and everything else becomes one of the library's exceptions.
 */
internal class RestCallerGetRequester(private val client: HttpClient, private val logger: Logger) : InternalGetter {

    override suspend fun <ExpectedAnswerT> getAndMapToRealTypeForSerialization(
        serializer: KSerializer<ExpectedAnswerT>,
        url: URL,
        callback: RestCaller.AnswerCallback<ExpectedAnswerT>
    ) {
        try {
            val response = client.get(url.toExternalForm())
            when (response.status) {
                // Unknown keys are ignored here; a body that still does not decode throws
                // SerializationException, which the catch turns into
                // UnexpectedBackendResponseException.
                HttpStatusCode.OK -> callback.onSuccess(answerJson.decodeFromString(serializer, response.bodyAsText()))
                HttpStatusCode.BadRequest -> {
                    // Uses the default Json, which does not ignore unknown keys, so an error body
                    // with extra fields throws and ends as UnexpectedBackendResponseException
                    // instead.
                    val error = Json.decodeFromString(RestServerResponseError.serializer(), response.bodyAsText())
                    logger.error("Backend returned error during GET call to ${url.toExternalForm()}: $error")
                    callback.onError(error)
                }
                else -> {
                    logger.error("Unexpected HTTP Status Code for GET call to ${url.toExternalForm()} received: ${response.status}")
                    // Any other status, for example 401 or 500, ends here with the status in the
                    // message.
                    callback.onError(UnexpectedBackendResponseException("Unexpected HTTP Status Code received: ${response.status}"))
                }
            }
        } catch (e: Exception) {
            callback.onError(
                when {
                    // Checked first, so a timeout wrapped as the cause of another exception, up to
                    // ten levels deep, still reports as NetworkTimeoutException.
                    NetworkTimeoutException.instanceIsOfType(e) -> NetworkTimeoutException()
                    e is SerializationException -> UnexpectedBackendResponseException(e.message)
                    // An IllegalArgumentException or an unverified peer is reported as failed
                    // certificate pinning; any other exception is passed on as it is.
                    e is IllegalArgumentException || e is SSLPeerUnverifiedException -> CertificatePinningException(e.message)
                    else -> e
                }
            )
        }
    }

    companion object {
        /**
         * Shared by all instances; ignoreUnknownKeys lets success bodies carry fields the
         * serializer does not know.
         */
        private val answerJson = Json { ignoreUnknownKeys = true }
    }
}

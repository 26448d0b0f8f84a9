/*
 * Sends GET and POST requests to one fixed endpoint through a ktor client on the OkHttp engine.
 * The client is built on first use with optional certificate pinning, timeouts, logging, a
 * User-Agent header and capture of a tracking id from response headers. Each request method
 * launches its work in the supplied scope and reports results through callbacks rather than return
 * values. POSTs all go through suspendPost, which turns status codes and exceptions into success
 * or error callbacks. postMultiple runs uploads one after another, reporting logarithmic progress
 * and filling the gaps between real completions with timer-driven ticks.
 */
package de.zalvenex.library.api.network

import de.zalvenex.library.LogUtil
import de.zalvenex.library.network.BinaryUploadTask
import de.zalvenex.library.network.JsonUploadTask
import de.zalvenex.library.network.RestCaller
import de.zalvenex.library.network.UploadTask
import de.zalvenex.library.network.model.RestServerResponseError
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * If certHashes contains "*", no pinning is configured. Otherwise each entry is pinned for the
 * endpoint's host.
 */
class RestCallerImpl(
    private val endpoint: URL,
    private val certHashes: List<String>,
    private val userAgentInfo: UserAgentInfo,
    private val scope: CoroutineScope,
) : RestCaller {

    private val logger = LogUtil.getLogger(this.javaClass)

    /**
     * Holds the tracking id header of the most recent response. It is null when that response
     * lacked the header or after a reset.
     */
    private val _lastTrackingIdFromBackendResponse: MutableStateFlow<String?> = MutableStateFlow(null)
    internal val lastTrackingIdFromBackendResponse: StateFlow<String?> = _lastTrackingIdFromBackendResponse.asStateFlow()

    /**
     * The clearing happens in a launched coroutine, so the value is null only once that coroutine
     * has run, not when this method returns.
     */
    internal fun resetTrackingId() {
        scope.launch {
            _lastTrackingIdFromBackendResponse.emit(null)
        }
    }

    /**
     * Assigned once by initClientIfNecessary. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var client: HttpClient

    internal fun getFullUrl(path: String) = URL(endpoint.toExternalForm() + path)

    override fun <ExpectedAnswerT> get(
        serializer: KSerializer<ExpectedAnswerT>,
        path: String,
        answerCallback: RestCaller.AnswerCallback<ExpectedAnswerT>,
    ) {
        get(serializer, getFullUrl(path), answerCallback)
    }

    override fun <ExpectedAnswerT> get(
        serializer: KSerializer<ExpectedAnswerT>,
        url: URL,
        answerCallback: RestCaller.AnswerCallback<ExpectedAnswerT>,
    ) {
        // The client is built on the calling thread before the requester captures it, because the
        // requester receives the client as a constructor argument.
        initClientIfNecessary()
        val getRequester = RestCallerGetRequester(client, logger)
        scope.launch {
            getRequester.getAndMapToRealTypeForSerialization(serializer, url, answerCallback)
        }
    }

    /**
     * Unlike get, the client is not built here. suspendPost builds it inside its try block, so
     * setup failures reach the callback.
     */
    override fun post(path: String, jpgContent: ByteArray, answerCallback: RestCaller.AnswerCallback<Unit>) {
        val content = ByteArrayContent(jpgContent, ContentType.Image.JPEG)
        val url = getFullUrl(path)
        scope.launch {
            suspendPost(url, content, answerCallback)
        }
    }

    override fun post(path: String, json: String, answerCallback: RestCaller.AnswerCallback<Unit>) {
        val content = TextContent(json, ContentType.Application.Json)
        val url = getFullUrl(path)
        scope.launch {
            suspendPost(url, content, answerCallback)
        }
    }

    /**
     * Only 204 counts as success, so a 200 or 201 goes to the error branch. A 400 body is decoded
     * as RestServerResponseError and passed to onError. Every other status becomes an
     * UnexpectedBackendResponseException.
     */
    internal suspend fun suspendPost(
        url: URL,
        body: OutgoingContent.ByteArrayContent?,
        answerCallback: RestCaller.AnswerCallback<Unit>,
    ) {
        try {
            initClientIfNecessary()
            val response = client.post(url) { setBody(body) }

            when (response.status) {
                HttpStatusCode.NoContent -> {
                    logger.info("204 No Content received for post call to ${url.toExternalForm()}")
                    answerCallback.onSuccess(Unit)
                }
                HttpStatusCode.BadRequest -> {
                    // If the 400 body is not valid for RestServerResponseError, the
                    // SerializationException is caught below and reported as an
                    // UnexpectedBackendResponseException.
                    val error = withContext(scope.coroutineContext) {
                        Json.decodeFromString<RestServerResponseError>(response.bodyAsText())
                    }

                    logger.error("Backend returned error during POST call to ${url.toExternalForm()}: $error")
                    answerCallback.onError(error)
                }
                else -> {
                    logger.error("Unexpected HTTP Status Code for POST call to ${url.toExternalForm()} received: ${response.status}")
                    answerCallback.onError(
                        UnexpectedBackendResponseException(
                            "Unexpected HTTP Status Code received: ${response.status}"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Timeouts recognised by NetworkTimeoutException.instanceIsOfType are replaced by a
            // fresh NetworkTimeoutException. IllegalArgumentException and
            // SSLPeerUnverifiedException are both reported as CertificatePinningException. Any
            // other exception is passed on unchanged.
            val resolvedException = when {
                NetworkTimeoutException.instanceIsOfType(e) -> NetworkTimeoutException()
                e is SerializationException -> UnexpectedBackendResponseException(e.message)
                e is IllegalArgumentException || e is SSLPeerUnverifiedException -> CertificatePinningException(e.message)
                else -> e
            }
            answerCallback.onError(resolvedException)
        }
    }

    private fun initClientIfNecessary() {
        if (!this::client.isInitialized) {
            client = HttpClient(OkHttp) {
                // Without this, ktor would throw on non-2xx responses instead of letting the
                // status reach the when above.
                expectSuccess = false
                engine {
                    config {
                        // A single "*" anywhere in the list disables pinning, even if real hashes
                        // are listed too.
                        if (!certHashes.contains("*")) {
                            val certificatePinnerBuilder = CertificatePinner.Builder()
                            for (certHash in certHashes) {
                                certificatePinnerBuilder.add(endpoint.host, certHash)
                            }
                            certificatePinner(certificatePinnerBuilder.build())
                        }
                        // The companion value is read only while the client is built, so changing
                        // it after the first request has no effect.
                        connectTimeout(CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                        readTimeout(CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                        retryOnConnectionFailure(true)
                        addInterceptor(HttpLoggingInterceptor { message -> logger.info(message) }.apply { level = HttpLoggingInterceptor.Level.BASIC })
                        // An application interceptor, so it sees the final response once per call.
                        // A missing header emits null, overwriting the previous id.
                        addInterceptor(object: Interceptor {
                            override fun intercept(chain: Interceptor.Chain): Response {
                                val response = chain.proceed(chain.request())
                                val trackingId = response.header(TRACKING_ID_HEADER)
                                _lastTrackingIdFromBackendResponse.tryEmit(trackingId)
                                return response
                            }
                        })
                        // A network interceptor, so the header is set on every request actually
                        // sent, including redirects. Non-ASCII characters are stripped because
                        // OkHttp rejects them in header values.
                        addNetworkInterceptor(object : Interceptor {
                            override fun intercept(chain: Interceptor.Chain): Response {
                                val originalRequest = chain.request()

                                val requestWithUserAgent = originalRequest.newBuilder()
                                    .header("User-Agent", userAgentInfo.toString().removeNonAsciiCharacters())
                                    .build()

                                return chain.proceed(requestWithUserAgent)
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Removes all non-ASCII characters for the user agent header.
     */
    private fun String.removeNonAsciiCharacters(): String = this.replace(Regex("[^\\p{ASCII}]"), "")

    /**
     * The 0 report is made synchronously, before the coroutine starts. With an empty list nothing
     * else is reported and onSuccess is never called.
     */
    override fun postMultiple(
        uploads: List<UploadTask>,
        postMultipleCallback: RestCaller.PostMultipleCallback,
    ) {
        postMultipleCallback.onProgressChanged(0)

        scope.launch {
            var errorOccurred = false

            // progress is logarithmic in the upload sizes
            var sentLogSize = 0.0
            // Progress is sent log-size over total log-size. For sizes 100 and 10000, the logs are
            // about 4.6 and 9.2, so the total is about 13.8. Progress is 33 after the first upload
            // and 100 after the second.
            val totalLogSize = uploads.sumOf { ln(it.size.toDouble()) }

            var sentPercentage = 0
            // Captured by the callback and reassigned before each upload, so stop always targets
            // the reporter of the upload that just finished.
            lateinit var fakeProgressReporter: FakeProgressReporter

            // suspendPost suspends until its callback has run, so uploads are strictly sequential
            // and each callback finishes before the next iteration.
            for (i in uploads.indices) {
                val oneCallAnswerCallback = object : RestCaller.AnswerCallback<Unit> {
                    override fun onSuccess(answer: Unit) {
                        fakeProgressReporter.stop()

                        sentLogSize += ln(uploads[i].size.toDouble())
                        sentPercentage = ((sentLogSize / totalLogSize.toFloat()) * 100).roundToInt()

                        postMultipleCallback.onProgressChanged(sentPercentage)

                        if (i == uploads.lastIndex) {
                            postMultipleCallback.onSuccess()
                        }
                    }

                    override fun onError(exception: Exception) {
                        postMultipleCallback.onError(exception)
                        fakeProgressReporter.stop()

                        errorOccurred = true
                    }
                }

                // After the first error, the remaining iterations skip their uploads. No further
                // progress or success is reported.
                if (!errorOccurred) {
                    // fake stepwise progress
                    val progressPercentage = (((sentLogSize + ln(uploads[i].size.toDouble())) / totalLogSize.toFloat()) * 100).roundToInt()
                    // In the example above, the first upload ticks from 1 up to 32 and the second
                    // from 34 up to 99, one value per 500 ms. Each run stops just below the value
                    // the real completion reports next.
                    fakeProgressReporter = FakeProgressReporter(sentPercentage, progressPercentage - 1, 500L) { value ->
                        postMultipleCallback.onProgressChanged(value)
                    }.also {
                        it.start()
                    }

	                when (val task = uploads[i]) {
		                is BinaryUploadTask -> suspendPost(getFullUrl(task.path), ByteArrayContent(task.jpgContent, ContentType.Image.JPEG), oneCallAnswerCallback)
		                is JsonUploadTask -> suspendPost(getFullUrl(task.path), TextContent(task.json, ContentType.Application.Json), oneCallAnswerCallback)
	                }
                }
            }
        }
    }

    // Reports increasing progress values on a timer until maxReportedVal is reached.
    private class FakeProgressReporter(
        startVal: Int,
        private val maxReportedVal: Int,
        private val intervalMs: Long,
        val callback: (Int) -> Unit,
    ) {
        /**
         * Each reporter owns its own Timer thread, which runs the callback. Once stop cancels the
         * Timer it cannot be scheduled again, so a reporter is started only once.
         */
        private val timer = Timer()
        private var currentVal = startVal

        fun start() {
            timer.scheduleAtFixedRate(
                object : TimerTask() {
                    override fun run() {
                        // The value is incremented before reporting, so the first tick is startVal
                        // + 1. With startVal 32 and maxReportedVal 32, one value, 33, is still
                        // reported before the task cancels itself.
                        callback(++currentVal)
                        if (currentVal >= maxReportedVal) {
                            cancel()
                        }
                    }
                },
                intervalMs,
                intervalMs
            )
        }

        /**
         * This cancels the whole Timer, which also ends ticking that had not yet reached
         * maxReportedVal.
         */
        fun stop() {
            timer.cancel()
        }
    }

    companion object {
        /**
         * The name of the response header whose value feeds lastTrackingIdFromBackendResponse.
         */
        private const val TRACKING_ID_HEADER: String = "x-zalvenex-tracking-id"

        /**
         * Used for both the connect and read timeouts, in seconds.
         */
        internal var CONNECTION_TIMEOUT_IN_SECONDS: Long = 60
    }
}

// Stand-in for the identification backend with the eID server's side of its sessions (no served
// package provides either): an HTTPS server on 127.0.0.1 with a self-signed certificate made at run time.
// Backend paths: mobile/start/<token>, feature/eid/tctoken/<session>, refresh/<session> (the refresh
// address), mobile/result/<session>, feature/eid/defect/<session>, feature/document/data/<session>,
// feature/document/image/<session>/<id>. eID server: POST eid/<session> with {"step": "start"} (certificate
// description and requested data) or {"step": "transmit", "documentType", "documentSignerNumber"}.
// Errors are 400 with {"code", "message"}; POST successes are 204.
package de.zalvenex.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class IdentificationBackend : AutoCloseable {
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val sessions = ConcurrentHashMap<String, IdentBackendSession>()

    /** The library's endpoint; it ends in "/" as the library appends its paths to it. */
    val endpoint: URL
    /** The certificate hash as the library's certHashes take it. */
    val certificatePin: String = TestCertificate.pin
    /** Every request as "METHOD path", in the order received. */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())
    /** Each answer waits this long, to let clients run into their timeout. */
    @Volatile var responseDelayMs = 0L
    /** Decides from the User-Agent whether the backend still serves this client version. */
    @Volatile var acceptsClient: (userAgent: String) -> Boolean = { true }

    init {
        server.httpsConfigurator = HttpsConfigurator(TestCertificate.serverContext())
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        endpoint = URL("https://127.0.0.1:${server.address.port}/")
    }

    fun addSession(mobileToken: String, config: SessionConfig = SessionConfig()): IdentBackendSession =
        IdentBackendSession(mobileToken, config).also { sessions[mobileToken] = it }

    fun session(mobileToken: String): IdentBackendSession? = sessions[mobileToken]

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        received.add("${exchange.requestMethod} $path")
        val body = exchange.requestBody.readBytes()
        if (responseDelayMs > 0) Thread.sleep(responseDelayMs)
        val parts = path.split("/")
        // The session token ends every path but the image's, where the image identifier follows it.
        val sessionToken = if (path.startsWith("feature/document/image/")) parts.getOrNull(3) else parts.last()
        val bySessionToken = sessions.values.firstOrNull { it.mobileSessionToken == sessionToken }
        val answer = when {
            path.startsWith("mobile/start/") -> mobileStart(parts[2], exchange.requestHeaders.getFirst("User-Agent") ?: "")
            bySessionToken == null -> error(INVALID_MOBILE_SESSION_TOKEN, "unknown session")
            else -> synchronized(bySessionToken) {
                when {
                    path.startsWith("feature/eid/tctoken/") -> tcToken(bySessionToken)
                    path.startsWith("eid/") -> eidServer(bySessionToken, Json.parseToJsonElement(String(body)).jsonObject)
                    path.startsWith("refresh/") -> refresh(bySessionToken)
                    path.startsWith("mobile/result/") -> result(bySessionToken)
                    path.startsWith("feature/eid/defect/") -> defectFields(bySessionToken, String(body))
                    path.startsWith("feature/document/data/") -> documentData(bySessionToken, String(body))
                    path.startsWith("feature/document/image/") -> image(bySessionToken, parts[4], body)
                    else -> Answer(404, "")
                }
            }
        }
        val bytes = answer.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", answer.contentType)
        exchange.sendResponseHeaders(answer.status, if (answer.status == 204) -1 else bytes.size.toLong())
        if (answer.status != 204) exchange.responseBody.write(bytes)
    }

    private fun mobileStart(mobileToken: String, userAgent: String): Answer {
        val session = sessions[mobileToken] ?: return error(INVALID_MOBILE_TOKEN, "unknown mobile token")
        if (!acceptsClient(userAgent)) return error(INCOMPATIBLE_CLIENT_VERSION, "client version no longer supported")
        if (session.tcTokenTriesLeft <= 0) return error(NO_TRIES_LEFT, "no tries left for this mobile token")
        val config = session.config
        return json(buildJsonObject {
            put("mobileSessionToken", session.mobileSessionToken)
            put("requiresUserConsent", false)
            put("completionConditions", JsonArray(config.completionConditions.map(::strings)))
            config.returnUrl?.let { putJsonObject("deeplink") { put("returnURL", it) } }
            config.serviceProviderName?.let { put("serviceProviderName", it) }
            putJsonObject("featureContexts") {
                putJsonObject("eid") {
                    put("accessType", config.accessType)
                    put("defectTriesLeft", session.defectTriesLeft)
                    put("enterDefectFields", config.enterDefectFields)
                    put("tcTokenTriesLeft", session.tcTokenTriesLeft)
                    put("userEntry", config.defectUserEntry)
                    put("allowOcrFallbackIfNfcUnavailable", false)
                }
                putJsonObject("transactionInfo") {
                    put("businessUseCase", config.businessUseCase)
                    config.serviceProviderName?.let { put("displayName", it) }
                }
                config.document?.let { document ->
                    putJsonObject("document") {
                        put("allowedImages", strings(document.allowedImages))
                        put("documents", strings(document.documents))
                        put("fields", strings(document.fields))
                        put("tries", session.documentTriesLeft)
                        document.documentsExcludes?.let { put("documentsExcludes", strings(it)) }
                        put("userEntry", document.userEntry)
                        document.disableUserEntryForDocuments?.let { put("disableUserEntryForDocuments", strings(it)) }
                    }
                }
            }
        })
    }

    /** Each fetch uses up one of the session's TC token tries. */
    private fun tcToken(session: IdentBackendSession): Answer {
        if (session.tcTokenTriesLeft <= 0) return error(NO_TRIES_LEFT, "no TC token tries left")
        session.tcTokenTriesLeft--
        session.eidTransmittedAt = null
        session.eidConfirmed = false
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            |<TCTokenType>
            |  <ServerAddress>${endpoint}eid/${session.mobileSessionToken}</ServerAddress>
            |  <SessionIdentifier>${session.eidSessionId}</SessionIdentifier>
            |  <RefreshAddress>${endpoint}refresh/${session.mobileSessionToken}</RefreshAddress>
            |  <Binding>urn:liberty:paos:2006-08</Binding>
            |</TCTokenType>""".trimMargin()
        return Answer(200, xml, "text/xml")
    }

    /** The eID server: hands out what the service may read, then takes the card's data. */
    private fun eidServer(session: IdentBackendSession, request: JsonObject): Answer {
        // The TC token names the PAOS binding (urn:liberty:paos:2006-08), under which a real eID
        // server exchanges SOAP messages with the eID client; this stub instead takes one JSON
        // object per step and records the document type and signer number exactly as the request
        // states them.
        if (request["sessionIdentifier"]?.jsonPrimitive?.content != session.eidSessionId) {
            return error(ESERVICE_RETURNS_SESSION_INVALID, "unknown eID session")
        }
        return when (request["step"]?.jsonPrimitive?.content) {
            "start" -> json(buildJsonObject {
                putJsonObject("certificateDescription") { session.config.certificateDescription.forEach { (k, v) -> put(k, v) } }
                put("requestedData", strings(session.config.requestedData))
            })
            "transmit" -> {
                session.documentType = request["documentType"]?.jsonPrimitive?.content
                session.documentSignerNumber = request["documentSignerNumber"]?.jsonPrimitive?.int
                session.eidTransmittedAt = System.currentTimeMillis()
                json(buildJsonObject { put("resultMajor", "ok") })
            }
            else -> Answer(400, "")
        }
    }

    /** The refresh address: the eService's eID result for the session. */
    private fun refresh(session: IdentBackendSession): Answer {
        val transmittedAt = session.eidTransmittedAt ?: return error(REFRESH_ADDR_RESULT_HAS_ERROR, "no eID result")
        if (System.currentTimeMillis() - transmittedAt >= session.config.eidResultValidityMs) {
            return error(ESERVICE_RETURNS_SESSION_INVALID, "eID session expired")
        }
        val accepted = session.config.acceptedDocumentTypes
        if (accepted != null && session.documentType !in accepted) return error(INVALID_DOCUMENT, "document not accepted")
        session.eidConfirmed = true
        return json(buildJsonObject { session.documentType?.let { put("documentType", it) } })
    }

    private fun result(session: IdentBackendSession): Answer {
        if (!session.completionConditionMet()) return error(COMPLETION_CONDITION_NOT_MET, "completion conditions not met")
        val token = session.resultToken ?: UUID.randomUUID().toString().also { session.resultToken = it }
        return json(buildJsonObject { put("resultToken", token) })
    }

    private fun defectFields(session: IdentBackendSession, body: String): Answer {
        if (!session.config.enterDefectFields) return error(NOT_ENABLED, "defect fields not enabled")
        if (session.defectTriesLeft <= 0) return error(NO_TRIES_LEFT, "no defect field tries left")
        session.defectTriesLeft--
        Json.parseToJsonElement(body).jsonObject
        session.defectFields = body
        return Answer(204, "")
    }

    private fun documentData(session: IdentBackendSession, body: String): Answer {
        if (session.config.document == null) return error(NOT_ENABLED, "document feature not enabled")
        if (session.documentTriesLeft <= 0) return error(NO_TRIES_LEFT, "no document tries left")
        session.documentTriesLeft--
        Json.parseToJsonElement(body).jsonObject
        session.documentData = body
        return Answer(204, "")
    }

    private fun image(session: IdentBackendSession, identifier: String, jpg: ByteArray): Answer {
        val feature = session.config.document ?: return error(NOT_ENABLED, "document feature not enabled")
        if (identifier !in feature.allowedImages) return error(NOT_ENABLED, "image $identifier not allowed")
        if (session.documentTriesLeft <= 0 && session.documentData == null) return error(NO_TRIES_LEFT, "no document tries left")
        session.images[identifier] = jpg
        return Answer(204, "")
    }

    private class Answer(val status: Int, val body: String, val contentType: String = "application/json")

    private fun json(body: JsonObject) = Answer(200, body.toString())

    private fun strings(values: List<String>) = JsonArray(values.map(::JsonPrimitive))

    private fun error(code: Int, message: String) = json(buildJsonObject {
        put("code", code)
        put("message", message)
    }).let { Answer(400, it.body) }

    companion object {
        const val COMPLETION_CONDITION_NOT_MET = 20001
        const val INVALID_MOBILE_TOKEN = 20002
        const val INVALID_MOBILE_SESSION_TOKEN = 20003
        const val NOT_ENABLED = 30002
        const val NO_TRIES_LEFT = 40001
        const val REFRESH_ADDR_RESULT_HAS_ERROR = 50003
        const val ESERVICE_RETURNS_SESSION_INVALID = 50004
        const val INVALID_DOCUMENT = 50005
        const val INCOMPATIBLE_CLIENT_VERSION = 9999
    }
}

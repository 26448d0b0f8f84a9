// Stand-in for a session of the identification backend (and the eID server's side of it), which no
// served package provides. A test or example gives the configuration; the session keeps what it receives.
package de.zalvenex.stubs.servers

import java.util.UUID

/** The document feature of a session; its lists are the backend's own names for documents, images and fields. */
data class DocumentFeature(
    val allowedImages: List<String> = listOf("FRONT", "BACK"),
    val documents: List<String> = listOf("ID"),
    val documentsExcludes: List<String>? = null,
    val fields: List<String> = emptyList(),
    val tries: Int = 3,
    val userEntry: Boolean = true,
    val disableUserEntryForDocuments: List<String>? = null,
)

/**
 * What a session asks for. The eID server's side: certificateDescription and requestedData are shown
 * to the user, acceptedDocumentTypes (null: any) decides which cards give a valid result, and an eID
 * result not fetched through the refresh address within eidResultValidityMs has expired.
 */
data class SessionConfig(
    val accessType: String = "PIN",
    val completionConditions: List<List<String>> = listOf(listOf("EID")),
    val tcTokenTries: Int = 3,
    val businessUseCase: String = "IDENTIFICATION",
    val serviceProviderName: String? = "Muster Bank",
    val returnUrl: String? = null,
    val enterDefectFields: Boolean = false,
    val defectUserEntry: Boolean = true,
    val defectTries: Int = 3,
    val document: DocumentFeature? = null,
    val certificateDescription: Map<String, String> = mapOf(
        "subjectName" to "Muster Bank AG", "subjectUrl" to "https://bank.example",
        "issuerName" to "Test CVCA", "termsOfUsage" to "Identification for opening an account",
    ),
    val requestedData: List<String> = listOf("FamilyNames", "GivenNames", "DateOfBirth", "PlaceOfResidence"),
    val acceptedDocumentTypes: List<String>? = null,
    val eidResultValidityMs: Long = 600_000,
)

class IdentBackendSession(val mobileToken: String, val config: SessionConfig) {
    val mobileSessionToken: String = UUID.randomUUID().toString()
    /** Identifies the session at the eID server (the TC token's SessionIdentifier). */
    val eidSessionId: String = UUID.randomUUID().toString().replace("-", "")
    var tcTokenTriesLeft = config.tcTokenTries
    var defectTriesLeft = config.defectTries
    var documentTriesLeft = config.document?.tries ?: 0

    /** Set when the eID client has transmitted the card's data to the eID server. */
    var eidTransmittedAt: Long? = null
    var documentType: String? = null
    var documentSignerNumber: Int? = null
    /** Set when the refresh address has confirmed the eID result. */
    var eidConfirmed = false

    var defectFields: String? = null
    var documentData: String? = null
    val images: MutableMap<String, ByteArray> = LinkedHashMap()
    var resultToken: String? = null

    /** A condition is met when each of its parts is: the eID result confirmed, the document data or every allowed image received. */
    fun completionConditionMet(): Boolean = config.completionConditions.any { condition ->
        condition.all {
            when (it) {
                "EID" -> eidConfirmed
                "DOCUMENT_DATA" -> documentData != null
                "DOCUMENT_IMAGES" -> config.document != null && images.keys.containsAll(config.document.allowedImages)
                else -> false
            }
        }
    }
}

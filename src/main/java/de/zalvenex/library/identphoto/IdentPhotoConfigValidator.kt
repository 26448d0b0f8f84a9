package de.zalvenex.library.identphoto

import de.zalvenex.library.api.defectfields.DefectFields

/**
 * Decides which eID document types may go on to the ident photo step. An empty allow list allows
 * every type that is not forbidden.
 */
object IdentPhotoConfigValidator {
    private val EID_DOCUMENT_TYPES =
        DefectFields.DOCUMENT_TYPES_GERMAN_EID_CARD + DefectFields.DOCUMENT_TYPES_RESIDENCE_PERMITS

    /**
     * A type that is unknown (null) passes only when nothing restricts the allowed types.
     */
    fun isEidDocTypeAllowedForIdentPhoto(allowed: List<String>, forbidden: List<String>, eidDocType: String?): Boolean =
        eidDocType !in forbidden && (allowed.isEmpty() || eidDocType in allowed)

    /**
     * Invalid when a type is both allowed and forbidden, or when no eID document type is left that
     * could ever pass the eID step.
     */
    fun isSessionConfigValid(allowed: List<String>, forbidden: List<String>): Boolean =
        allowed.none { it in forbidden } &&
            EID_DOCUMENT_TYPES.any { isEidDocTypeAllowedForIdentPhoto(allowed, forbidden, it) }
}

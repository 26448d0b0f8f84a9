/*
 * Holds one session's state: the backend session config, the document type read from the eID, and
 * the detected defect fields, which start as NONE.
 */
package de.zalvenex.library.api.authentication

import de.zalvenex.library.api.defectfields.DefectFields
import de.zalvenex.library.network.BackendCommunicator

internal class SessionData {
    var backendSessionConfig: BackendCommunicator.BackendSessionConfig? = null
    var determinedDocumentTypeFromEid: String? = null
    var defectFieldsDetected: DefectFields.Companion.RequiredFields = DefectFields.Companion.RequiredFields.NONE
}

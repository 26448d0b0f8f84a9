/*
 * The app's interface to one session. start takes the mobile token and an optional analytics
 * callback, and setCan supplies the CAN. The PIN, additional data and document steps each report
 * through the callback given with them, and stop ends the session.
 */
package de.zalvenex.library.api.authentication

import de.zalvenex.library.api.Can
import de.zalvenex.library.api.analytics.AnalyticsCallback
import de.zalvenex.library.api.authentication.document.IdDocument

interface Authentication {
    fun start(mobileTokenString: String, startCallback: StartCallback, analyticsCallback: AnalyticsCallback? = null)

    fun pinAuthentication(pin: Pin, authenticationCallback: AuthenticationCallback)

    fun setCan(can: Can)

    fun uploadAdditionalData(birthName: String?, nationality: String?, additionalDataCallback: AdditionalDataCallback)

    fun uploadDocuments(document: IdDocument, uploadDocumentsCallback: DocumentsCallback)

    fun stop()
}

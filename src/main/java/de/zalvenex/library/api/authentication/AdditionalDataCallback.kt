/*
 * Reports how uploadAdditionalData goes on: a request for images, a return URL, a result token, a
 * termination with its reason, or a connection timeout.
 */
package de.zalvenex.library.api.authentication

import de.zalvenex.library.api.ConnectionTimeoutCallback
import de.zalvenex.library.api.UploadAdditionalDataTerminationReason
import de.zalvenex.library.api.authentication.document.DocumentBuilder

interface AdditionalDataCallback : ConnectionTimeoutCallback {
    fun onImagesRequired(documentBuilder: DocumentBuilder)
    fun onReturnUrl(returnUrl: String)
    fun onSuccess(resultToken: String)
    fun onProcessTerminated(reason: UploadAdditionalDataTerminationReason)
}

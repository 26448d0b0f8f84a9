/*
 * Reports a document upload: percentage progress, a return URL, a result token, an
 * UploadDocumentsError, a termination with its reason, or a connection timeout.
 */
package de.zalvenex.library.api.authentication

import de.zalvenex.library.api.ConnectionTimeoutCallback
import de.zalvenex.library.api.UploadDocumentsError
import de.zalvenex.library.api.UploadTerminationReason

interface DocumentsCallback : ConnectionTimeoutCallback {
    fun onUploadProgress(progress: Int)
    fun onReturnUrl(returnUrl: String)
    fun onSuccess(resultToken: String)
    fun onError(error: UploadDocumentsError)
    fun onProcessTerminated(reason: UploadTerminationReason)
}

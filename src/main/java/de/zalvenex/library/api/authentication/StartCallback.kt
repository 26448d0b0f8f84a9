/*
 * Reports a start: the business use case, the certificate description and the data to be read, or
 * else a termination reason.
 */
package de.zalvenex.library.api.authentication

import de.zalvenex.library.api.ConnectionTimeoutCallback
import java.util.HashMap

interface StartCallback : ConnectionTimeoutCallback {
    fun onSuccess(businessUseCase: String, certificateInfo: HashMap<String, String>, dataToBeRead: Array<String>)
    fun onProcessTerminated(reason: StartTerminationReason)
}

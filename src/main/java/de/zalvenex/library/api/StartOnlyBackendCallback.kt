/*
 * Reports a backend-only start: transaction info on success, otherwise a termination reason.
 */
package de.zalvenex.library.api

interface StartOnlyBackendCallback : ConnectionTimeoutCallback {
    fun onSuccess(transactionInfo: TransactionInfo?)
    fun onProcessTerminated(terminationReason: StartOnlyBackendTerminationReason)
}

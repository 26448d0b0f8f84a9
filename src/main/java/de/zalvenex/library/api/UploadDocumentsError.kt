/*
 * Errors a document upload reports: HTTP failure or failed certificate pinning.
 */
package de.zalvenex.library.api

enum class UploadDocumentsError {
    GENERAL_HTTP_ERROR,
    CERTIFICATE_PINNING_FAILED
}

/*
 * Why an additional-data upload stopped: HTTP failure or failed certificate pinning.
 */
package de.zalvenex.library.api

enum class UploadAdditionalDataTerminationReason {
    GENERAL_HTTP_ERROR,
    CERTIFICATE_PINNING_FAILED
}

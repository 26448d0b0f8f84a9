/*
 * Why a document upload terminated; it holds a single reason value.
 */
package de.zalvenex.library.api

enum class UploadTerminationReason {
    NEW_MOBILE_TOKEN_NEEDED
}

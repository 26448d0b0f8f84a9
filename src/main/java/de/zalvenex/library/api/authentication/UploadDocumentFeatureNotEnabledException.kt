/*
 * Exception carrying only a message, for a document upload feature that is not enabled.
 */
package de.zalvenex.library.api.authentication

class UploadDocumentFeatureNotEnabledException(message: String) : Exception(message)

/*
 * Exception carrying only a message, for document upload not yet enabled.
 */
package de.zalvenex.library.api.authentication

class DocumentUploadNotYetEnabledException(message: String) : Exception(message)

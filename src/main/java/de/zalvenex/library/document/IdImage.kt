package de.zalvenex.library.document

/**
 * A JPEG of the document; photoIdentifier names it as the session's allowed images do.
 */
class IdImage(val photoIdentifier: String, val binaryContent: ByteArray)

/*
 * Sealed base for the items passed to postMultiple; each one exposes a path and a size.
 */
package de.zalvenex.library.network

sealed class UploadTask {
    abstract val path: String

    abstract val size: Int
}

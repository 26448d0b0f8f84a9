/*
 * Describes a JSON upload whose size is its UTF-8 byte count, not its character count.
 */
package de.zalvenex.library.network

data class JsonUploadTask(
    override val path: String,
    val json: String,
): UploadTask() {
    override val size: Int
        get() = json.toByteArray().size
}

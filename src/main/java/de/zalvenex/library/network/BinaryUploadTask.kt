/*
 * An upload task whose size is the byte length of its JPEG content.
 */
package de.zalvenex.library.network

class BinaryUploadTask(
    override val path: String,
    val jpgContent: ByteArray
) : UploadTask() {
    override val size: Int
        get() = jpgContent.size
}

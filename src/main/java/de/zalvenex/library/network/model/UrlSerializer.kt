/*
 * Serializes URL as a plain string using its external form. Decoding builds a URL from the string,
 * so a malformed value fails decoding with MalformedURLException.
 */
package de.zalvenex.library.network.model

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object UrlSerializer : KSerializer<URL> {
    override val descriptor = PrimitiveSerialDescriptor("java.net.URL", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL) = encoder.encodeString(value.toExternalForm())

    override fun deserialize(decoder: Decoder): URL = URL(decoder.decodeString())
}

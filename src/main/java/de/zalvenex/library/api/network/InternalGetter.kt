/*
 * Contract for a suspending request to a URL whose answer, decoded with the given serializer, is
 * delivered to the callback instead of returned.
 */
package de.zalvenex.library.api.network

import de.zalvenex.library.network.RestCaller

import java.net.URL

import kotlinx.serialization.KSerializer

interface InternalGetter {
    suspend fun <ExpectedAnswerT> getAndMapToRealTypeForSerialization(
        serializer: KSerializer<ExpectedAnswerT>,
        url: URL,
        callback: RestCaller.AnswerCallback<ExpectedAnswerT>
    )
}

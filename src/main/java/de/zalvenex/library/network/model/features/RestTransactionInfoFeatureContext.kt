/*
 * Serializable transaction context where only businessUseCase is required; every other field,
 * including the nested logo URLs, defaults to null when absent.
 */
package de.zalvenex.library.network.model.features

import de.zalvenex.library.network.model.RestContact
import kotlinx.serialization.Serializable

@Serializable
data class RestTransactionInfoFeatureContext(
    val businessUseCase: String,
    val displayName: String? = null,
    val logo: Logo? = null,
    val contact: RestContact? = null,
    val organization: String? = null
) {
    /**
     * Both URLs are nullable, so a Logo may be present yet carry neither.
     */
    @Serializable
    data class Logo(
        val url: String? = null,
        val darkModeUrl: String? = null
    )
}

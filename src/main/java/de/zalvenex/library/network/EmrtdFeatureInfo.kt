/*
 * Pairs the required fields with the chip feature context; the communication result starts null
 * and can be reassigned later.
 */
package de.zalvenex.library.network

import de.zalvenex.library.api.document.FieldId
import de.zalvenex.library.network.model.RestChipCommunicationResult
import de.zalvenex.library.network.model.features.ChipMode
import de.zalvenex.library.network.model.features.RestChipFeatureContext

data class EmrtdFeatureInfo(
    var chipCommunicationResult: RestChipCommunicationResult? = null,
    val requiredFields: List<FieldId>,
    val chipFeatureContext: RestChipFeatureContext
) {
    /**
     * Returns false for any chip mode other than ALLOWED or REQUIRED.
     */
    fun canPerform() = chipFeatureContext.mode == ChipMode.ALLOWED || chipFeatureContext.mode == ChipMode.REQUIRED
}

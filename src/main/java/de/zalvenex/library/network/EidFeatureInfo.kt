/*
 * Builds the eID settings from a REST context that may be null: the token URL, the remaining token
 * tries, the defect-fields mode and the OCR fallback flag.
 */
package de.zalvenex.library.network

import de.zalvenex.library.network.DefectFieldsFeatureMode.DISABLED
import de.zalvenex.library.network.DefectFieldsFeatureMode.WITHOUT_USER_ENTRY
import de.zalvenex.library.network.DefectFieldsFeatureMode.WITH_USER_ENTRY
import de.zalvenex.library.network.model.features.RestEidFeatureContext
import java.net.URL

data class EidFeatureInfo (
    var tcTokenUrl: URL = URL("http://www.example.org"),
    var tcTokenTriesLeft: Int,
    val uploadDefectFieldsFeatureEnabled: DefectFieldsFeatureMode = DISABLED,
    val allowOcrFallbackIfNfcUnavailable: Boolean,
) {
    companion object {
        /**
         * A null context gives 0 tries, DISABLED and no OCR fallback. If enterDefectFields is
         * true, userEntry set to true gives WITH_USER_ENTRY and set to false gives
         * WITHOUT_USER_ENTRY.
         */
        fun newInstance(tcTokenUrl: URL, eidFeatureContext: RestEidFeatureContext?) = EidFeatureInfo(
            tcTokenUrl,
            eidFeatureContext?.tcTokenTriesLeft ?: 0,
            if (eidFeatureContext?.enterDefectFields == true && eidFeatureContext.userEntry) WITH_USER_ENTRY else if (eidFeatureContext?.enterDefectFields == true && !eidFeatureContext.userEntry) WITHOUT_USER_ENTRY else DISABLED,
            eidFeatureContext?.allowOcrFallbackIfNfcUnavailable ?: false,
        )
    }
}

package de.zalvenex.library.util

import de.zalvenex.library.api.analytics.AnalyticsCallback
import de.zalvenex.library.api.analytics.EventData
import de.zalvenex.library.document.FieldSource
import de.zalvenex.library.document.UploadableIdDocumentWithFields

/**
 * Hands events to the app's analytics callback; without one they are dropped.
 */
internal class Analytics(private val analyticsCallback: AnalyticsCallback?) {
    fun track(eventData: EventData) {
        analyticsCallback?.onEvent(eventData)
    }

    /**
     * Reports which fields of the document were filled by OCR, if any were.
     */
    fun trackIfOcrResultsContainValues(document: UploadableIdDocumentWithFields?) {
        val ocrFields = document?.fields?.filterValues { it[FieldSource.OCR] != null }?.keys ?: return
        if (ocrFields.isNotEmpty()) {
            track(EventData("DOCUMENT_INFO", "OCR_FIELDS", ocrFields.joinToString(",")))
        }
    }
}

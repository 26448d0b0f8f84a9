/*
 * Turns an uploadable ID document and optional chip-reading results into the JSON of a
 * RestDocumentData. Each document field becomes a RestDataValues holding its OCR and user-input
 * values. Values read from the chip then overwrite entries with the same field id, using chip-only
 * values. Every entry is stored in additionalData under the field id's toString().
 */
package de.zalvenex.library.api.network

import de.zalvenex.library.api.document.FieldId
import de.zalvenex.library.document.FieldSource
import de.zalvenex.library.document.IdDocumentFieldContent
import de.zalvenex.library.document.UploadableIdDocumentWithFields
import de.zalvenex.library.network.model.RestChipCommunicationResult
import de.zalvenex.library.network.model.RestDataValues
import de.zalvenex.library.network.model.RestDocumentData

import kotlinx.serialization.json.Json

class IdDocumentToRestConverter {

    fun getRestDocumentDataAsJson(
        idDocument: UploadableIdDocumentWithFields,
        emrtdResult: RestChipCommunicationResult?,
        emrtdReadFields: Map<FieldId, String>?
    ): String {
        val converted = transformIdDocumentToBackendFormat(idDocument, emrtdResult, emrtdReadFields)
        // Properties left at their defaults and null values are left out of the output, so a field
        // with only an OCR value carries no user or chip key.
        val json = Json { encodeDefaults = false; explicitNulls = false }
        return json.encodeToString(RestDocumentData.serializer(), converted)
    }

    private fun transformIdDocumentToBackendFormat(idDocument: UploadableIdDocumentWithFields, restChipCommunicationResult: RestChipCommunicationResult?, emrtdReadFields: Map<FieldId, String>?): RestDocumentData {
        val restDocumentData = RestDocumentData(idDocument.documentType, additionalData = mutableMapOf(), restChipCommunicationResult)
        val documentDataByFieldId = idDocument.fields.mapValues { (_, idDocumentFieldContent) -> idDocumentFieldContent.toRestDataValues() }
            .toMutableMap().apply {
                // putAll runs after the mapping, so a chip value replaces the whole OCR/user entry
                // for that field id rather than merging with it.
                putAll(emrtdReadFields?.mapValues { (_, value) -> RestDataValues(chip = value) } ?: emptyMap())
            }
        documentDataByFieldId.forEach { fieldEntry ->
            restDocumentData.additionalData?.put(fieldEntry.key.toString(), fieldEntry.value)
        }
        return restDocumentData
    }
    /**
     * No caller in this class passes valueReadByEmrtd, so chip data only enters through the putAll
     * above.
     */
    private fun IdDocumentFieldContent.toRestDataValues(valueReadByEmrtd: String? = null): RestDataValues {
        // A blank chip value counts as absent and falls back to the OCR and user-input values.
        if ((valueReadByEmrtd != null) && !valueReadByEmrtd.isBlank()) return RestDataValues(chip = valueReadByEmrtd)
        return RestDataValues(ocr = this[FieldSource.OCR], user = this[FieldSource.USER_INPUT])
    }
}

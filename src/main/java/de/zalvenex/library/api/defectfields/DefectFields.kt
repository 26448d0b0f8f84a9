/*
 * Decides, from a document signer number and a document type, whether birth name, nationality,
 * both or neither must be supplied as additional data. It also maps that decision to the public
 * RequiredData values and checks that the supplied data fits it. The usual flow is:
 * getDefectFields produces a RequiredFields value, and verifyCorrectAdditionalDataProvided checks
 * the supplied birth name and nationality against it. Nothing is stored between calls.
 */
package de.zalvenex.library.api.defectfields

import de.zalvenex.library.api.RequiredData
import de.zalvenex.library.api.WrongAdditionalDataProvidedException
import de.zalvenex.library.document.IdDocumentFieldContent

class DefectFields {
    companion object {

        private const val BIGGEST_DOCUMENT_SIGNER_AFFECTED_BY_BIRTH_NAME_PROBLEM = 112
        private const val BIGGEST_DOCUMENT_SIGNER_AFFECTED_BY_NATIONALITY_PROBLEM = 122

        internal val DOCUMENT_TYPES_GERMAN_EID_CARD = listOf("ID", "TP")
        internal val DOCUMENT_TYPES_RESIDENCE_PERMITS = listOf("AR", "AS", "AF", "TA")

        fun getDefectFields(
            documentSignerNumber: Int?,
            documentType: String?
        ): RequiredFields {

            // Without a signer number no field counts as affected, whatever the document type.
            if (documentSignerNumber == null) {
                return RequiredFields.NONE
            }

            // A null or blank type matches both type lists. For example, signer 110 with a null
            // type affects both fields, while signer 115 with type "ID" affects neither, because
            // 115 is above 112 and "ID" is not a residence permit type.
            val birthNameAffected = documentSignerNumber <= BIGGEST_DOCUMENT_SIGNER_AFFECTED_BY_BIRTH_NAME_PROBLEM &&
                    (DOCUMENT_TYPES_GERMAN_EID_CARD.contains(documentType) || documentType.isNullOrBlank())

            // Example: signer 120 with type "AR" gives only NATIONALITY, since 120 is at most 122
            // but "AR" is not a German eID type.
            val nationalityAffected = documentSignerNumber <= BIGGEST_DOCUMENT_SIGNER_AFFECTED_BY_NATIONALITY_PROBLEM &&
                    (DOCUMENT_TYPES_RESIDENCE_PERMITS.contains(documentType) || documentType.isNullOrBlank())

            return when {
                birthNameAffected && nationalityAffected -> RequiredFields.BIRTH_NAME_AND_NATIONALITY
                birthNameAffected && !nationalityAffected -> RequiredFields.BIRTH_NAME
                !birthNameAffected && nationalityAffected -> RequiredFields.NATIONALITY
                else -> RequiredFields.NONE
            }
        }

        enum class RequiredFields { NONE, BIRTH_NAME, NATIONALITY, BIRTH_NAME_AND_NATIONALITY }

        fun convertRequiredFieldEnum(
            internalEnum: RequiredFields,
        ) = when (internalEnum) {
            RequiredFields.BIRTH_NAME -> RequiredData.BIRTH_NAME
            RequiredFields.NATIONALITY -> RequiredData.NATIONALITY
            RequiredFields.BIRTH_NAME_AND_NATIONALITY -> RequiredData.BIRTH_NAME_AND_NATIONALITY
            else -> RequiredData.BIRTH_NAME_AND_NATIONALITY
        }

        @Throws(WrongAdditionalDataProvidedException::class)
        fun verifyCorrectAdditionalDataProvided(
            birthName: IdDocumentFieldContent?,
            nationality: IdDocumentFieldContent?,
            defectFieldsDetected: RequiredFields
        ) {
            // Throw exception if no birthName or nationality provided or too much additional data
            when (defectFieldsDetected) {
                // Each case returns only when exactly the required fields are non-null; every
                // other combination falls through to an exception below.
                RequiredFields.BIRTH_NAME -> if (birthName != null && nationality == null) return
                RequiredFields.NATIONALITY -> if (nationality != null && birthName == null) return
                RequiredFields.BIRTH_NAME_AND_NATIONALITY -> if (nationality != null && birthName != null) return
                RequiredFields.NONE -> {}
            }

            // With NONE the method always throws, even when both fields are null.
            if (defectFieldsDetected == RequiredFields.NONE) {
                throw WrongAdditionalDataProvidedException("No additional data must be sent.")
            }

            throw WrongAdditionalDataProvidedException(errorMsg = "Please provide exactly the additional data values that are required. Required: $defectFieldsDetected. Please provide unrequired fields as null values")
        }

    }
}

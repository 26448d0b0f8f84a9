/*
 * Checks three pure rule sets of the library without Robolectric or the backend. The first is
 * which extra fields DefectFields asks for, given a document signer number and a document type.
 * The second is that verifyCorrectAdditionalDataProvided accepts exactly the fields that were
 * asked for. The third is how IdentPhotoConfigValidator reads its document-type allow and exclude
 * lists. The tests only call static helpers and share no state.
 */
package de.zalvenex.library

import de.zalvenex.library.api.RequiredData
import de.zalvenex.library.api.WrongAdditionalDataProvidedException
import de.zalvenex.library.api.defectfields.DefectFields
import de.zalvenex.library.api.defectfields.DefectFields.Companion.RequiredFields
import de.zalvenex.library.document.FieldSource
import de.zalvenex.library.document.IdDocumentFieldContent
import de.zalvenex.library.identphoto.IdentPhotoConfigValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class IdentRulesTest {
    @Test
    fun defectFieldsDependOnDocumentSignerAndType() {
        // Neighbouring pairs, such as 122/123 with AR and 112/113 across ID and TP, fix where a
        // requirement starts or stops. A null or empty type can still require fields, as with 115
        // and 100.
        assertEquals(RequiredFields.NONE, DefectFields.getDefectFields(null, "ID"))
        assertEquals(RequiredFields.BIRTH_NAME, DefectFields.getDefectFields(112, "ID"))
        assertEquals(RequiredFields.NONE, DefectFields.getDefectFields(113, "TP"))
        assertEquals(RequiredFields.NATIONALITY, DefectFields.getDefectFields(122, "AR"))
        assertEquals(RequiredFields.NONE, DefectFields.getDefectFields(123, "AR"))
        assertEquals(RequiredFields.NATIONALITY, DefectFields.getDefectFields(115, null))
        assertEquals(RequiredFields.BIRTH_NAME_AND_NATIONALITY, DefectFields.getDefectFields(100, ""))
        assertEquals(RequiredFields.NONE, DefectFields.getDefectFields(1, "P"))
        // convertRequiredFieldEnum maps the internal enum onto the public RequiredData of the same
        // name, which onAdditionalDataRequired reports.
        assertEquals(RequiredData.BIRTH_NAME_AND_NATIONALITY, DefectFields.convertRequiredFieldEnum(RequiredFields.BIRTH_NAME_AND_NATIONALITY))
        assertEquals(RequiredData.NATIONALITY, DefectFields.convertRequiredFieldEnum(RequiredFields.NATIONALITY))
    }

    @Test
    fun onlyExactlyTheRequiredAdditionalDataIsAccepted() {
        val value = IdDocumentFieldContent("Muster", FieldSource.USER_INPUT)
        // Valid calls simply return. The non-null arguments must match the required fields
        // exactly.
        DefectFields.verifyCorrectAdditionalDataProvided(value, null, RequiredFields.BIRTH_NAME)
        DefectFields.verifyCorrectAdditionalDataProvided(null, value, RequiredFields.NATIONALITY)
        DefectFields.verifyCorrectAdditionalDataProvided(value, value, RequiredFields.BIRTH_NAME_AND_NATIONALITY)
        // A field too many, a field too few, and even the empty pair for NONE must all throw.
        // Calling the check when nothing is required is itself rejected.
        listOf(
            Triple(value, value, RequiredFields.BIRTH_NAME),
            Triple(value, null, RequiredFields.NATIONALITY),
            Triple(null, value, RequiredFields.BIRTH_NAME_AND_NATIONALITY),
            Triple(null, null, RequiredFields.NONE)
        ).forEach { (birthName, nationality, required) ->
            try {
                DefectFields.verifyCorrectAdditionalDataProvided(birthName, nationality, required)
                // Reached only if nothing was thrown. fail raises an AssertionError, which the
                // catch below does not intercept.
                fail("accepted for $required")
            } catch (expected: WrongAdditionalDataProvidedException) {
            }
        }
    }

    @Test
    fun identPhotoDocumentRules() {
        // The arguments are an allow list, an exclude list and the card's type. A non-empty allow
        // list admits only its types. With the allow list empty, the exclude list bars its types.
        // A null type passes only when both lists are empty.
        assertTrue(IdentPhotoConfigValidator.isEidDocTypeAllowedForIdentPhoto(listOf("ID"), emptyList(), "ID"))
        assertFalse(IdentPhotoConfigValidator.isEidDocTypeAllowedForIdentPhoto(listOf("ID"), emptyList(), "AR"))
        assertTrue(IdentPhotoConfigValidator.isEidDocTypeAllowedForIdentPhoto(emptyList(), listOf("AR"), "ID"))
        assertFalse(IdentPhotoConfigValidator.isEidDocTypeAllowedForIdentPhoto(emptyList(), listOf("AR"), "AR"))
        assertFalse(IdentPhotoConfigValidator.isEidDocTypeAllowedForIdentPhoto(listOf("ID"), emptyList(), null))
        assertTrue(IdentPhotoConfigValidator.isEidDocTypeAllowedForIdentPhoto(emptyList(), emptyList(), null))

        // A config is rejected when a type is in both lists, when a type such as PASSPORT is not
        // accepted, or when the excludes name ID, TP, AR, AS, AF and TA together.
        assertTrue(IdentPhotoConfigValidator.isSessionConfigValid(listOf("ID", "TP"), listOf("AR")))
        assertTrue(IdentPhotoConfigValidator.isSessionConfigValid(emptyList(), listOf("ID")))
        assertFalse(IdentPhotoConfigValidator.isSessionConfigValid(listOf("ID"), listOf("ID")))
        assertFalse(IdentPhotoConfigValidator.isSessionConfigValid(listOf("PASSPORT"), emptyList()))
        assertFalse(IdentPhotoConfigValidator.isSessionConfigValid(emptyList(), listOf("ID", "TP", "AR", "AS", "AF", "TA")))
    }
}

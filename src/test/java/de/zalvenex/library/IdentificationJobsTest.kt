/*
 * Runs successful identifications end to end through IdentRig: start, card and PIN, then optional
 * additional data or a document upload. Each test checks the recorder's event order and what the
 * backend session stored afterwards. TestDocument is the document value passed to uploadDocuments,
 * carrying fields and images together.
 */
package de.zalvenex.library

import de.zalvenex.library.api.document.FieldId
import de.zalvenex.library.document.FieldSource
import de.zalvenex.library.document.IdDocumentFieldContent
import de.zalvenex.library.document.IdImage
import de.zalvenex.library.document.UploadableIdDocumentWithFields
import de.zalvenex.library.document.UploadableIdDocumentWithImages
import de.zalvenex.library.api.documents.DocumentBuilderWithInternalDetails
import de.zalvenex.stubs.servers.DocumentFeature
import de.zalvenex.stubs.servers.SessionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import devices.ChipIsoDep
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * Returns its type, fields and images exactly as given. Tests can therefore pass an image the
 * session never requested.
 */
class TestDocument(
    override val documentType: String,
    override val fields: Map<FieldId, IdDocumentFieldContent>,
    override val images: List<IdImage>
) : UploadableIdDocumentWithFields, UploadableIdDocumentWithImages

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChipIsoDep::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
class IdentificationJobsTest {
    @Test
    fun startOpensTheBackendSessionOnceWhileTcTokenTriesAreLeft(): Unit = IdentRig().use { rig ->
        rig.start()
        // The default session reports the IDENTIFICATION use case and these four data groups, in
        // this order.
        assertEquals("started:IDENTIFICATION:[FamilyNames, GivenNames, DateOfBirth, PlaceOfResidence]", rig.await("started"))
        assertTrue(rig.rec.certificateInfo.isNotEmpty())
        rig.rec.events.clear()
        rig.start()
        rig.await("started")
        // Counts only start requests. The second start is served without opening the backend
        // session again.
        assertEquals(1, rig.backend.received.count { it.startsWith("GET mobile/start/") })
    }

    @Test
    fun pinAuthenticationEndsInTheResultToken(): Unit = IdentRig(SessionConfig(returnUrl = "app://done")).use { rig ->
        rig.start()
        rig.await("started")
        rig.presentCard()
        rig.pin(1, 2, 3, 4, 5, 6)
        val success = rig.await("success:")
        assertEquals("success:${rig.session.resultToken}", success)
        val ev = rig.rec.events
        // Only progress events are compared, so other callbacks between them don't matter.
        // cardFound must come before the first step.
        assertEquals(listOf(31, 46, 55, 76, 79, 86), ev.filter { it.startsWith("progress:") }.map { it.substringAfter(':').toInt() })
        assertTrue(ev.indexOf("cardFound") < ev.indexOf("progress:31"))
        assertEquals(listOf("returnUrl:app://done", success), ev.takeLast(2))
        // On the backend side, the session must mark the eID result as confirmed and must have
        // seen a refresh request.
        assertTrue(rig.session.eidConfirmed)
        assertTrue(rig.backend.received.any { it.startsWith("GET refresh") })
    }

    @Test
    fun additionalDataIsSentWhenTheCardNeedsIt(): Unit = IdentRig(SessionConfig(enterDefectFields = true)).use { rig ->
        rig.start()
        rig.await("started")
        rig.presentCard(documentSignerNumber = 100, documentType = "ID")
        rig.pin(1, 2, 3, 4, 5, 6)
        // Signer 100 with ID yields BIRTH_NAME, in line with the DefectFields rules.
        assertEquals("additionalData:BIRTH_NAME", rig.await("additionalData"))
        rig.auth.uploadAdditionalData("Muster", null, rig.rec)
        val success = rig.await("success:")
        assertEquals("success:${rig.session.resultToken}", success)
        // Stored defect fields are JSON, and user input appears under the "user" source key.
        assertTrue(rig.session.defectFields!!.contains("\"birthName\":{\"user\":\"Muster\"}"))
    }

    @Test
    fun documentsAreUploadedWhenTheSessionAsksForImages(): Unit = IdentRig(
        SessionConfig(
            completionConditions = listOf(listOf("EID", "DOCUMENT_IMAGES")),
            returnUrl = "app://done",
            document = DocumentFeature(allowedImages = listOf("FRONT"), documents = listOf("ID"), fields = listOf("FAMILY_NAME"))
        )
    ).use { rig ->
        rig.start()
        rig.await("started")
        rig.presentCard()
        rig.pin(1, 2, 3, 4, 5, 6)
        rig.await("imagesRequired")
        // The cast is needed to read allowedDocIdentifiers.
        val builder = rig.rec.builder as DocumentBuilderWithInternalDetails
        assertEquals(listOf("ID"), builder.allowedDocIdentifiers)
        assertEquals(listOf("FRONT"), rig.rec.builder!!.requestedImages)
        assertEquals(listOf(FieldId.FAMILY_NAME), rig.rec.builder!!.requestedFields)
        // 3000 patterned bytes, so the stored image can be compared byte for byte below.
        val front = ByteArray(3000) { it.toByte() }
        rig.auth.uploadDocuments(
            TestDocument("ID", mapOf(FieldId.FAMILY_NAME to IdDocumentFieldContent("MUSTERMANN", FieldSource.OCR)),
                listOf(IdImage("FRONT", front), IdImage("BACK", ByteArray(10)))),
            rig.rec
        )
        val success = rig.await("success:")
        assertEquals("success:${rig.session.resultToken}", success)
        val ev = rig.rec.events
        // Upload progress peaks at 90 before success is reported.
        assertEquals(90, ev.filter { it.startsWith("upload:") }.maxOf { it.substringAfter(':').toInt() })
        assertEquals(listOf("returnUrl:app://done", success), ev.takeLast(2))
        assertEquals(setOf("FRONT"), rig.session.images.keys)
        val posts = rig.backend.received.filter { it.startsWith("POST feature/document/") }
        // The third path segment of each POST shows the data being posted before the image.
        assertEquals(listOf("data", "image"), posts.map { it.split('/')[2] })
        assertTrue(front.contentEquals(rig.session.images["FRONT"]))
        // Fields with an OCR source are stored under the "ocr" key.
        assertTrue(rig.session.documentData!!.contains("\"FAMILY_NAME\":{\"ocr\":\"MUSTERMANN\"}"))
    }
}

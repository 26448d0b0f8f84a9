/*
 * Reads a Passport chip from start to finish through EmrtdRun and checks what comes back: data
 * groups, face image, which files the chip saw read, the order of password callbacks, the sequence
 * of states, and reads that end without a result. One test builds a DG2 by hand instead, to check
 * that the face image is cut out exactly and typed by its own content.
 */
package de.zalvenex.emrtd

import de.zalvenex.eid.core.api.passwords.CardAccessNumber
import de.zalvenex.eid.core.api.passwords.MachineReadableZone
import de.zalvenex.emrtd.EMRTDConfigOption.MANDATORY
import de.zalvenex.emrtd.EMRTDConfigOption.OPTIONAL
import de.zalvenex.emrtd.EMRTDConfigOption.SKIP
import de.zalvenex.emrtd.EMRTDState.CHIP_ACCESS_PROCESS_WITH_BAC_COMPLETED
import de.zalvenex.emrtd.EMRTDState.CHIP_ACCESS_PROCESS_WITH_PACE_COMPLETED
import de.zalvenex.emrtd.EMRTDState.READ_CHIP_DATA_COMPLETED
import de.zalvenex.emrtd.EMRTDState.READ_PROCESS_DONE
import de.zalvenex.emrtd.EMRTDState.READ_PROCESS_STARTED
import de.zalvenex.emrtd.EMRTDState.SECURED_CARD_CONNECTION
import de.zalvenex.emrtd.asn1.DG1
import de.zalvenex.emrtd.asn1.DG2
import devices.Chip
import devices.Passport
import devices.tlv
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.util.encoders.Hex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class EmrtdReadTest {
    /**
     * The Passport whose mrz and face are the expected values and whose chip() makes each chip
     * read.
     */
    private val passport = Passport()
    /**
     * Getters, so every run gets fresh password objects.
     */
    private val mrz get() = MachineReadableZone("L898902C3", "740812", "120415")
    private val can get() = CardAccessNumber("123456".toCharArray())
    /**
     * No bacMode is set here, and the PACE test asserts a PACE access state with this config, so
     * copies that need BAC set bacMode = true.
     */
    private val everything = EMRTDConfig(readMrz = MANDATORY, readFace = MANDATORY, readMoreDataOnChip = OPTIONAL)

    @Test
    fun bacReadsMrzFaceAndOptionalGroupsButNeverDg3() {
        val chip = passport.chip()
        val run = EmrtdRun(chip, everything.copy(bacMode = true), mrz).run()

        val result = run.result!!
        assertEquals((result.dataGroups["DG1"] as DG1).getMrzString(), passport.mrz)
        val face = (result.dataGroups["DG2"] as DG2).image
        assertEquals("image/jpeg", face.mimeType)
        assertArrayEquals(passport.face, face.bytes)
        assertEquals(setOf("DG1", "DG2", "DG11", "DG14"), result.dataGroups.keys)
        // filesRead holds the file ids the chip was asked for, and 0x0103 must be absent even
        // though more data on the chip is OPTIONAL.
        assertEquals(false, 0x0103 in chip.filesRead)
        assertEquals(EMRTDResultState.SKIPPED, result.statePassiveAuthentication)
        assertEquals(EMRTDResultState.SKIPPED, result.stateChipAuthentication)
        // The exact state sequence for a BAC read with no authentication steps, with no states
        // between chip access and reading.
        assertEquals(listOf(READ_PROCESS_STARTED, SECURED_CARD_CONNECTION, CHIP_ACCESS_PROCESS_WITH_BAC_COMPLETED,
            READ_CHIP_DATA_COMPLETED, READ_PROCESS_DONE), run.states)
    }

    @Test
    fun paceReadsWithMrzAndWithCan() {
        // The second chip advertises only this PACE OID, with parameter 12, and it is read with
        // the CAN instead of the MRZ.
        val gm3des = ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.4.2.1")
        for ((chip, password) in listOf(passport.chip() to mrz,
            Passport(paceInfos = mapOf(gm3des to 12)).chip() to can)) {
            val run = EmrtdRun(chip, everything, password).run()
            assertEquals(listOf("asked", "success"), run.calls)
            assertEquals(passport.mrz, (run.result!!.dataGroups["DG1"] as DG1).getMrzString())
            // Index 2 is the access state, after READ_PROCESS_STARTED and SECURED_CARD_CONNECTION,
            // as in the BAC sequence.
            assertEquals(CHIP_ACCESS_PROCESS_WITH_PACE_COMPLETED, run.states[2])
        }
    }

    @Test
    fun faceImageStartsAtItsMarkerWhateverItsFirstSegmentOrTheHeaderBefore() {
        val exifJpeg = byteArrayOf(-1, -40, -1, -31, 0, 8) + "Exif\u0000\u0000".toByteArray() + byteArrayOf(-1, -39)
        // 151 bytes: the record's length, 0x000000C5, holds the JPEG 2000 box's first digits across a byte boundary.
        val jpeg2000 = Hex.decode("0000000C6A5020200D0A870A") + ByteArray(139) { 0x11 }
        for ((image, mimeType) in listOf(exifJpeg to "image/jpeg", jpeg2000 to "image/jp2")) {
            // ByteBuffer writes big-endian. The fixed part is 4+4+4+2+4+16+2+2+2+6 = 46 bytes, so
            // the length at byte 8 is the whole record. The int at byte 14 counts from itself to
            // the end: 4+16+2+2+2+6 = 32 plus the image. For the 151-byte image that gives 197 and
            // 183.
            val record = ByteBuffer.allocate(46 + image.size).putInt(0x46414300).putInt(0x30313000).putInt(46 + image.size)
                .putShort(1).putInt(32 + image.size).put(ByteArray(16)).put(byteArrayOf(1, 0)).putShort(48).putShort(64)
                .put(ByteArray(6)).put(image).array()
            // Nests the record in the DG2 tags: 0x75, then 0x7F61 with a count of 1, then 0x7F60
            // holding an 0xA1 header and the 0x5F2E record.
            val dg2 = tlv(0x75, tlv(0x7F61, tlv(0x02, byteArrayOf(1)), tlv(0x7F60,
                tlv(0xA1, tlv(0x87, byteArrayOf(1, 1)), tlv(0x88, byteArrayOf(0, 8))), tlv(0x5F2E, record))))
            val face = DG2(ASN1InputStream(dg2)).image
            assertEquals(mimeType, face.mimeType)
            // The bytes must come back unchanged, so no header byte is kept and no image byte is
            // dropped.
            assertArrayEquals(image, face.bytes)
        }
    }

    @Test
    fun wrongMrzOrCanIsAskedAgain() {
        // Differs from mrz only in its last field, 120416 instead of 120415.
        val wrongMrz = MachineReadableZone("L898902C3", "740812", "120416")
        // Passwords are answered in the order given, so the wrong one is used first and the right
        // one after the "wrong" callback.
        val bac = EmrtdRun(passport.chip(), everything.copy(bacMode = true), wrongMrz, mrz).run()
        val pace = EmrtdRun(passport.chip(), everything, CardAccessNumber("654321".toCharArray()), can).run()
        for (run in listOf(bac, pace)) assertEquals(listOf("asked", "wrong", "success"), run.calls)
    }

    @Test
    fun skippedGroupsAreNotRead() {
        val chip = passport.chip()
        val run = EmrtdRun(chip, EMRTDConfig(readMrz = MANDATORY, readFace = SKIP, readMoreDataOnChip = SKIP), mrz).run()
        assertEquals(setOf("DG1"), run.result!!.dataGroups.keys)
        // With face and more data skipped, only these four file ids are requested from the chip.
        assertEquals(setOf(0x011C, 0x011E, 0x011D, 0x0101), chip.filesRead)
    }

    @Test
    fun readsEndingWithoutData() {
        val bac = everything.copy(bacMode = true)
        // A Chip built with null as its third argument ends the read in onNoEMRTDCard.
        assertEquals("noEMRTD", EmrtdRun(Chip(passport.mrz, passport.can, null), bac, mrz).run().calls.last())
        // takeAwayAfter(5) makes the read end in onCardUnrecoverablyLost instead of error.
        assertEquals("lost", EmrtdRun(passport.chip().apply { takeAwayAfter(5) }, bac, mrz).run().calls.last())
        // stopWhenAsked stops the process at the first password request, so no password is
        // consumed and the read ends in onStopped.
        assertEquals(listOf("asked", "stopped"), EmrtdRun(passport.chip(), everything, mrz).apply { stopWhenAsked = true }.run().calls)
        // A Passport built with efComExtra = 12 makes the read end in onError.
        assertEquals("error", EmrtdRun(Passport(efComExtra = 12).chip(), everything, mrz).run().calls.last())
    }
}

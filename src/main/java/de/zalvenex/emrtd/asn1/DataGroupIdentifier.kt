package de.zalvenex.emrtd.asn1

import org.bouncycastle.asn1.ASN1InputStream

/**
 * Identifiers for the data fields on the chip.
 *
 * @property tagId the tag of the tagged value, as a number
 * @property tagIdByte the tag of the tagged value, as a byte
 * @property dgNumber the count number of this data field (e.g. DG2 means this is the second one)
 * @property creator creates a [DataGroup] from an [ASN1InputStream]
 */
enum class DataGroupIdentifier(
    val tagId: Int,
    val tagIdByte: Byte,
    val dgNumber: Int,
    val creator: (ASN1InputStream) -> DataGroup,
) {
    /**
     * In every entry tagIdByte equals 0x60 plus tagId, e.g. 0x60 + 0x01 = 0x61; keep both columns
     * in step when adding an entry.
     */
    DG1(0x01, 0x61, 1, { asn1InputStream -> DG1(asn1InputStream) }),
    /**
     * Here tagId 0x15 is not dgNumber 2 (likewise DG4 with 0x16), so neither value can be derived
     * from the other.
     */
    DG2(0x15, 0x75, 2, { asn1InputStream -> DG2(asn1InputStream) }),
    DG3(0x03, 0x63, 3, { asn1InputStream -> DG3(asn1InputStream) }),
    DG4(0x16, 0x76, 4, { asn1InputStream -> DG4(asn1InputStream) }),
    DG5(0x05, 0x65, 5, { asn1InputStream -> DG5(asn1InputStream) }),
    DG7(0x07, 0x67, 7, { asn1InputStream -> DG7(asn1InputStream) }),
    DG11(0x0B, 0x6B, 11, { asn1InputStream -> DG11(asn1InputStream) }),
    DG12(0x0C, 0x6C, 12, { asn1InputStream -> DG12(asn1InputStream) }),
    DG13(0x0D, 0x6D, 13, { asn1InputStream -> DG13(asn1InputStream) }),
    DG14(0x0E, 0x6E, 14, { asn1InputStream -> DG14(asn1InputStream) }),
    DG15(0x0F, 0x6F, 15, { asn1InputStream -> DG15(asn1InputStream) }),
    DG16(0x10, 0x70, 16, { asn1InputStream -> DG16(asn1InputStream) }),
}

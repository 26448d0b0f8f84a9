package de.zalvenex.emrtd.asn1

import de.zalvenex.eid.card.asn1.ASN1Utils
import de.zalvenex.emrtd.EMRTDImage
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.asn1.BERTags
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.util.encoders.Hex

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException

/**
 * Represents an Image Data Group of an MRTD
 */
internal class DG2(inputStream: ASN1InputStream) : DataGroup(inputStream.readObject(), DataGroupIdentifier.DG2) {
    val image: EMRTDImage

    init {
        // parse tagged objects
        val taggedObject = ASN1TaggedObject.getInstance(baseObject)
        // The outer tag was checked by DataGroup. The next level must be 0x61.
        val innerTaggedObject = ASN1TaggedObject.getInstance(taggedObject.baseObject)
        ASN1Utils.validateTag(innerTaggedObject, BIOMETRIC_INFORMATION_TEMPLATE_GROUP_TEMPLATE_TAG)
        // Implicitly tagged, so the tagged content is read back as a SEQUENCE.
        val sequence = ASN1Sequence.getInstance(innerTaggedObject.getBaseUniversal(false, BERTags.SEQUENCE))
        // Element 0 of the group template is not read. The template used here is element 1.
        val secondInnerTaggedObject =
            ASN1TaggedObject.getInstance(sequence.getObjectAt(1))
        ASN1Utils.validateTag(secondInnerTaggedObject, BIOMETRIC_INFORMATION_TEMPLATE_TAG)

        // analyze biometric header template
        val biometricInformationTemplate =
            ASN1Sequence.getInstance(secondInnerTaggedObject.getBaseUniversal(false, BERTags.SEQUENCE))
        val biometricHeaderTemplate = ASN1TaggedObject.getInstance(biometricInformationTemplate.getObjectAt(0))
        // biometric header template tag
        ASN1Utils.validateTag(biometricHeaderTemplate, 1)
        val biometricHeaderTemplates =
            ASN1Sequence.getInstance(biometricHeaderTemplate.getBaseUniversal(false, BERTags.SEQUENCE))
        var formatOwnerBytes: ASN1OctetString? = null
        var formatTypeBytes: ASN1OctetString? = null
        // Tags other than 7 and 8 are ignored. If a tag repeats, the last value wins.
        for (element in biometricHeaderTemplates) {
            val headerElement = ASN1TaggedObject.getInstance(element)
            when (headerElement.tagNo) {
                // format owner
                7 -> formatOwnerBytes =
                    DEROctetString.getInstance(headerElement.getBaseUniversal(false, BERTags.OCTET_STRING))

                // format type
                8 -> formatTypeBytes =
                    DEROctetString.getInstance(headerElement.getBaseUniversal(false, BERTags.OCTET_STRING))
            }
        }

        // throw exceptions on invalid DG2 file contents
        if (formatOwnerBytes == null || formatTypeBytes == null) {
            throw IOException("Invalid DG2: missing formatOwner or formatType")
        }
        // Compared as a hex string, so the format type must be exactly two bytes.
        if (Hex.toHexString(formatTypeBytes.octets) != "0008") {
            throw IOException("Invalid DG2: type of biometric data is not face data")
        }

        // decode and check remaining bytes
        val biometricData =
            ASN1TaggedObject.getInstance(biometricInformationTemplate.getObjectAt(1))
        val biometricDataBytes =
            DEROctetString.getInstance(biometricData.getBaseUniversal(false, BERTags.OCTET_STRING))
        val biometricDataBytesContents = biometricDataBytes.octets
        val dataInputStream = DataInputStream(ByteArrayInputStream(biometricDataBytesContents))
        // readInt reads four bytes big-endian. Fewer than eight bytes in total end in an
        // EOFException, which is also an IOException.
        if (dataInputStream.readInt() != BIOMETRIC_FACIAL_RECORD_HEADER) {
            throw IOException("Invalid DG2: biometric data contain invalid header")
        }
        if (dataInputStream.readInt() != BIOMETRIC_VERSION_NUMBER) {
            throw IOException("Invalid DG2: biometric data contain invalid version number")
        }

        // extract actual image from DG2
        val biometricDataBlocks = Hex.toHexString(biometricDataBytesContents)
        // The search covers the whole data block, headers included, not only the image bytes.
        val mimeType = imageDataTypeAsMimeType(biometricDataBlocks)
        val imageStartingBlock =
            if (mimeType == MIME_TYPE_JPEG2000) JPEG_2000_HEADER else JPEG_HEADER
        // Never -1, since the MIME type was chosen because this marker occurs at a byte boundary.
        // The JPEG marker is checked first, so it wins when both occur.
        val imageStartIndex = biometricDataBlocks.indexOfBytes(imageStartingBlock)
        // The image runs from the marker to the end of the biometric data. The index counts hex
        // characters, two per byte.
        val imageHex = biometricDataBlocks.substring(imageStartIndex)
        this.image = EMRTDImage(Hex.decode(imageHex), mimeType)
    }

    companion object {
        private const val BIOMETRIC_INFORMATION_TEMPLATE_GROUP_TEMPLATE_TAG = 0x61
        private const val BIOMETRIC_INFORMATION_TEMPLATE_TAG = 0x60
        // JPEG: start of image and the next segment's marker, whichever segment comes first.
        private const val JPEG_HEADER = "FFD8FF"
        // JPEG 2000: the whole signature box, so that zero runs in the header fields do not match.
        private const val JPEG_2000_HEADER = "0000000C6A5020200D0A870A"
        private const val MIME_TYPE_JPEG = "image/jpeg"
        const val MIME_TYPE_JPEG2000 = "image/jp2"
        private const val BIOMETRIC_FACIAL_RECORD_HEADER = 0x46414300 // FAC
        private const val BIOMETRIC_VERSION_NUMBER = 0x30313000 // 010

        private fun imageDataTypeAsMimeType(contents: String): String {
            return when {
                contents.indexOfBytes(JPEG_HEADER) >= 0 -> MIME_TYPE_JPEG
                contents.indexOfBytes(JPEG_2000_HEADER) >= 0 -> MIME_TYPE_JPEG2000
                else -> throw IOException("Invalid DG2: imageDataType not recognized")
            }
        }

        /** The first index of the hex marker that starts on a whole byte (an even index), or -1. */
        private fun String.indexOfBytes(marker: String): Int {
            var index = indexOf(marker, ignoreCase = true)
            while (index % 2 == 1) index = indexOf(marker, index + 1, ignoreCase = true)
            return index
        }
    }
}

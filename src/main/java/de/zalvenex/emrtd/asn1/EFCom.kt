/*
 * Parses EF.COM bytes by walking fixed offsets. It checks the 0x60 outer tag, then finds the
 * length octets by locating the first 5F01 tag. It then reads the LDS version, the Unicode version
 * and the data group tag list in that order, each starting where the previous one ends. The
 * version bytes become UTF-8 strings, the tags become DataGroupIdentifier entries, and
 * getASN1Encoded returns the input array unchanged.
 */
package de.zalvenex.emrtd.asn1

import org.bouncycastle.util.encoders.Hex
import java.io.IOException
import java.nio.charset.StandardCharsets

data class EFCom(
	private val source: ByteArray,
	val ldsVersionNumber: String,
	val unicodeVersionNumber: String,
	val dataGroupList: List<DataGroupIdentifier>,
) {

	fun getASN1Encoded(): ByteArray {
		return source
	}

	companion object {
		private const val EF_COM_TAG_ID = 0x60
		private const val LDS_VERSION_NUMBER_LENGTH = 4
		private const val UNICODE_VERSION_NUMBER_LENGTH = 6
		private const val DG_TAG_LIST_TAG = 0x5C
		private const val UNICODE_VERSION_NUMBER_TAG = 0x36
		private const val LDS_VERSION_NUMBER_TAG = 0x01
		private const val LDS_VERSION_NUMBER_TAG_STRING = "5F01"

		@Throws(IOException::class)
		fun getInstance(bytes: ByteArray): EFCom {
			if (bytes[0].toInt() != EF_COM_TAG_ID) {
				throw IOException("Invalid tag")
			}

			val hexString = Hex.toHexString(bytes).uppercase()
			val ldsVersionNumberStartIndex = hexString.indexOf(LDS_VERSION_NUMBER_TAG_STRING)

			// The hex index is halved to get a byte offset, so every byte between the tag and 5F01
			// counts as a length octet; with a one-byte length, 5F01 sits at hex index 4, byte 2,
			// and this list holds one octet.
			val lengthOctets = bytes.slice(1..<ldsVersionNumberStartIndex / 2)

			val ldsVersionByteObject = getVersionNumberObject(LDS_VERSION_NUMBER_TAG, LDS_VERSION_NUMBER_LENGTH, bytes, 1 + lengthOctets.size)
			// Each offset adds two tag bytes and one length byte to the previous object's end;
			// with one length octet the LDS object starts at 2, the Unicode object at 9 and the
			// tag list at 18.
			val unicodeVersionByteObject = getVersionNumberObject(UNICODE_VERSION_NUMBER_TAG, UNICODE_VERSION_NUMBER_LENGTH, bytes, 1 + lengthOctets.size + 2 + ldsVersionByteObject.size + 1)
			val dgTagList = getDataGroupList(bytes, 1 + lengthOctets.size + 2 + ldsVersionByteObject.size + 1 + unicodeVersionByteObject.size + 3)

			val ldsVersionNumber = String(ldsVersionByteObject, StandardCharsets.UTF_8)
			val unicodeVersionNumber = String(unicodeVersionByteObject, StandardCharsets.UTF_8)
			// Tags that match no DataGroupIdentifier entry are dropped without error.
			val dgList = dgTagList.mapNotNull { tag -> DataGroupIdentifier.entries.find { identifier -> identifier.tagIdByte == tag } }

			return EFCom(bytes, ldsVersionNumber, unicodeVersionNumber, dgList)
		}

		private fun getVersionNumberObject(tag: Int, objectLength: Int, bytes: ByteArray, startIndex: Int): ByteArray {
			if (bytes[startIndex] != 0x5F.toByte() || bytes[startIndex + 1].toInt() != tag) {
				throw IOException("Invalid tag")
			}

			val length = bytes[startIndex + 2]
			if (length.toInt() != objectLength) {
				throw IOException("Invalid length for version number tag $tag")
			}
			val valueBytes = bytes.slice(startIndex + 2 + 1..startIndex + 2 + length)

			return valueBytes.toByteArray()
		}

		private fun getDataGroupList(bytes: ByteArray, startIndex: Int): List<Byte> {
			if (bytes[startIndex] != DG_TAG_LIST_TAG.toByte()) {
				throw IOException("Invalid tag")
			}
			val length = bytes[startIndex + 1]
			return bytes.slice(startIndex + 1..startIndex + 1 + length)
		}
	}
}

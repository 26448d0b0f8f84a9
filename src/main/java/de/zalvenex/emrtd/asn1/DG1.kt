/*
 * Extracts the machine readable zone text from an encoded DG1 data group. Decoding happens once,
 * in the constructor, and a wrong structure or tag throws there.
 */
package de.zalvenex.emrtd.asn1

import de.zalvenex.eid.card.asn1.ASN1Utils
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.asn1.BERTags
import org.bouncycastle.asn1.DEROctetString
import java.io.IOException
import java.nio.charset.StandardCharsets

class DG1 @Throws(IOException::class) constructor(inputStream: ASN1InputStream) :
  DataGroup(inputStream.readObject(), DataGroupIdentifier.DG1) {
  private val mrzString: String

  init {
    // The outer object must be tagged; its base holds a second tagged object that carries the MRZ
    // bytes.
    val dg1TaggedBaseObject = ASN1TaggedObject.getInstance(baseObject)
    val mrzObject = ASN1TaggedObject.getInstance(dg1TaggedBaseObject.baseObject)
    ASN1Utils.validateTag(mrzObject, MRZ_DATA_OBJECT_TAG)
    // The MRZ object is implicitly tagged, so its content is read back as a universal OCTET
    // STRING.
    val mrzOctets =
      DEROctetString.getInstance(mrzObject.getBaseUniversal(false, BERTags.OCTET_STRING)).octets
    mrzString = String(mrzOctets, StandardCharsets.UTF_8)
  }

  fun getMrzString(): String {
    return mrzString
  }

  companion object {
    private const val MRZ_DATA_OBJECT_TAG = 31
  }
}

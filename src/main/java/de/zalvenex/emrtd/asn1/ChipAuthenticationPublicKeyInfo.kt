/*
 * Decodes one chip authentication public key entry from a SecurityInfo SEQUENCE. The entry holds a
 * protocol OID, the public key and an optional key identifier.
 */
package de.zalvenex.emrtd.asn1

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.eac.EACObjectIdentifiers
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import java.io.IOException

class ChipAuthenticationPublicKeyInfo(
  val protocolOid: ASN1ObjectIdentifier,
  val chipAuthenticationPublicKey: SubjectPublicKeyInfo,
  val keyId: Int? = null
) {
  companion object {
    private const val MIN_EXPECTED_SEQUENCE_SIZE = 2
    /**
     * Only the exact DH and ECDH public key OIDs pass; an OID further down either arc is rejected.
     */
    private val allowed_oids = arrayOf(EACObjectIdentifiers.id_PK_DH,EACObjectIdentifiers.id_PK_ECDH)

    @Throws(IOException::class)
    fun getInstance(seq: ASN1Sequence): ChipAuthenticationPublicKeyInfo {
      val oid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0))
      if (!allowed_oids.contains(oid)){
        throw IOException("No valid ChipAuthenticationPublicKeyInfo oid found")
      }
      val publicKeyInfo = SubjectPublicKeyInfo.getInstance(seq.getObjectAt(1))
      var keyId: Int? = null
      // A third element is read as the key id; for example, a size of 3 yields keyId from index 2,
      // while a size of 2 leaves it null.
      if (seq.size() > MIN_EXPECTED_SEQUENCE_SIZE) {
        keyId = ASN1Integer.getInstance(seq.getObjectAt(2)).value.toInt()
      }
      return ChipAuthenticationPublicKeyInfo(
        oid,
        publicKeyInfo,
        keyId
      )
    }
  }
}

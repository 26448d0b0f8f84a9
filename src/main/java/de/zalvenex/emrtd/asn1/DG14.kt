/*
 * Reads the DG14 security infos and sorts the chip authentication entries into two lists. The
 * lists are filled once in the constructor and exposed as read-only copies. Entries whose OID
 * matches neither test are skipped without error, so an empty set yields two empty lists.
 */
package de.zalvenex.emrtd.asn1

import de.zalvenex.eid.card.api.security.ObjectIdentifiers
import de.zalvenex.eid.card.asn1.ca.CAInfo
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1Set
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.asn1.eac.EACObjectIdentifiers
import java.io.IOException
import java.util.ArrayList

class DG14 @Throws(IOException::class) constructor(inputStream: ASN1InputStream) :
  DataGroup(inputStream.readObject(), DataGroupIdentifier.DG14) {
  val caInfos: List<CAInfo>
  val caPublicKeyInfos: List<ChipAuthenticationPublicKeyInfo>

  init {
    val dg14TaggedBaseObject = ASN1TaggedObject.getInstance(baseObject)
    // The tagged base object must be a SET, and each element is a SecurityInfo SEQUENCE whose
    // first element is its OID.
    val securityInfosObject = ASN1Set.getInstance(dg14TaggedBaseObject.baseObject)
    val caInfos: MutableList<CAInfo> = ArrayList()
    val caPublicKeyInfos: MutableList<ChipAuthenticationPublicKeyInfo> = ArrayList()
    for(securityInfo in securityInfosObject){
      val infoObject : ASN1Sequence = ASN1Sequence.getInstance(securityInfo)
      val oid = ASN1ObjectIdentifier.getInstance(infoObject.getObjectAt(0))
      // on() is true only for OIDs strictly below the stem, so an entry must sit under the CA
      // protocol arc and under its ECDH or DH branch.
      if(oid.on(ObjectIdentifiers.CA_PROTOCOL)
        && (oid.on(ObjectIdentifiers.CA_ECDH_PROTOCOL) || oid.on(ObjectIdentifiers.CA_DH_PROTOCOL))) {
        caInfos.add(CAInfo.getInstance(infoObject));
      }
      // Any OID under id_PK is passed on, and ChipAuthenticationPublicKeyInfo then throws unless
      // it is exactly the DH or ECDH key OID.
      if (oid.on(EACObjectIdentifiers.id_PK)) {
        caPublicKeyInfos.add(ChipAuthenticationPublicKeyInfo.getInstance(infoObject))
      }
    }
    // The lists are copied with toList so the public properties cannot be changed through the
    // mutable builders.
    this.caInfos = caInfos.toList()
    this.caPublicKeyInfos = caPublicKeyInfos.toList()
  }
}

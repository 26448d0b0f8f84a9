// Stand-in for the personalisation of a German eID card (BSI TR-03110): EF.CardAccess (PACE), EF.CardSecurity
// signed by a document signer with the given serial number, and the eID application's DG1 (document type),
// put on a chip stand-in that takes PACE with the PIN (retry counter 3) and the CAN.
package devices

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERSet

class EidCard(
    val pin: String = "123456",
    val can: String = "500540",
    private val documentSignerNumber: Long = 100,
    private val documentType: String = "ID",
    private val issuer: IssuingState = IssuingState("D"),
) {
    /** A new card; set Chip.pinRetryCounter (0 = blocked) and Chip.pinDeactivated on it as needed. */
    fun chip(): Chip {
        val paceInfo = DERSet(arrayOf<ASN1Encodable>(DERSequence(arrayOf(Chip.PACE_ECDH_GM_AES_128, ASN1Integer(2), ASN1Integer(13)))))
        val cardSecurity = issuer.documentSigner(documentSignerNumber).sign(ASN1ObjectIdentifier("0.4.0.127.0.7.3.2.1"), paceInfo.encoded)
        return Chip(null, can, null, pin = pin, eid = mapOf(0x0101 to tlv(0x61, tlv(0x13, documentType.toByteArray()))), cardSecurity = cardSecurity)
    }
}

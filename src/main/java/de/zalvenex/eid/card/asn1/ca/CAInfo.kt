package de.zalvenex.eid.card.asn1.ca

import de.zalvenex.eid.card.api.ByteArray
import de.zalvenex.eid.core.support.Optional
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.eac.EACObjectIdentifiers
import java.math.BigInteger

/**
 * ChipAuthenticationInfo: SEQUENCE { protocol OBJECT IDENTIFIER, version INTEGER, keyId INTEGER OPTIONAL }.
 */
class CAInfo(val protocolOid: ASN1ObjectIdentifier, val version: Int, val keyId: Optional<KeyId>) {
    /** The content of DO80 of MSE:Set AT: the protocol OID. */
    val cryptographicMechanismReference: ASN1ObjectIdentifier get() = protocolOid

    /** The key identifier of the chip's Chip Authentication key. */
    class KeyId(val parameterId: BigInteger)

    companion object {
        @JvmStatic
        fun getInstance(seq: ASN1Sequence): CAInfo {
            val keyId: Optional<KeyId> =
                if (seq.size() > 2) Optional.of(KeyId(ASN1Integer.getInstance(seq.getObjectAt(2)).value)) else Optional.empty()
            return CAInfo(
                ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)),
                ASN1Integer.getInstance(seq.getObjectAt(1)).intValueExact(),
                keyId,
            )
        }
    }
}

/** The ephemeral public key of the terminal: an uncompressed EC point or the DH public value. */
class EphemeralPublicKey(val key: ByteArray)

object ObjectIdentifiers {
    @JvmField
    val ID_CA_ECDH_AES_CBC_CMAC_128: ASN1ObjectIdentifier = EACObjectIdentifiers.id_CA_ECDH.branch("2")
}

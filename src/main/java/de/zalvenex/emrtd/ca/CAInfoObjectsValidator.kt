package de.zalvenex.emrtd.ca

import de.zalvenex.eid.card.api.security.ObjectIdentifiers
import de.zalvenex.eid.card.asn1.ca.CAInfo
import de.zalvenex.emrtd.asn1.ChipAuthenticationPublicKeyInfo
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.eac.EACObjectIdentifiers
import de.zalvenex.eid.card.asn1.ca.ObjectIdentifiers as CaObjectIdentifiers

import java.io.IOException

/**
 * Validation checks for ChipAuthenticationInfo and ChipAuthenticationPublicKeyInfo
 */
internal object CAInfoObjectsValidator {
    /**
     * CAInfo entries with any other version are rejected before any other check runs.
     */
    private const val SUPPORTED_CA_VERSION = 1
    val ID_CA_DH_AES_CBC_CMAC_128: ASN1ObjectIdentifier = ObjectIdentifiers.CA_DH_PROTOCOL.branch("2")
    val ID_CA_DH_AES_CBC_CMAC_192: ASN1ObjectIdentifier = ObjectIdentifiers.CA_DH_PROTOCOL.branch("3")
    val ID_CA_DH_AES_CBC_CMAC_256: ASN1ObjectIdentifier = ObjectIdentifiers.CA_DH_PROTOCOL.branch("4")
    val ID_CA_ECDH_AES_CBC_CMAC_192: ASN1ObjectIdentifier = ObjectIdentifiers.CA_ECDH_PROTOCOL.branch("3")
    val ID_CA_ECDH_AES_CBC_CMAC_256: ASN1ObjectIdentifier = ObjectIdentifiers.CA_ECDH_PROTOCOL.branch("4")

    private val validOIDs = arrayOf(
        EACObjectIdentifiers.id_CA_DH_3DES_CBC_CBC,
        ID_CA_DH_AES_CBC_CMAC_128,
        ID_CA_DH_AES_CBC_CMAC_192,
        ID_CA_DH_AES_CBC_CMAC_256,
        EACObjectIdentifiers.id_CA_ECDH_3DES_CBC_CBC,
        CaObjectIdentifiers.ID_CA_ECDH_AES_CBC_CMAC_128,
        ID_CA_ECDH_AES_CBC_CMAC_192,
        ID_CA_ECDH_AES_CBC_CMAC_256
    )

    @Throws(IOException::class)
    fun validateCAInfos(
        caInfos: List<CAInfo>,
        caPublicKeyInfos: List<ChipAuthenticationPublicKeyInfo>
    ) {
        // Check if each version number is the supported one
        for (caInfo in caInfos) {
            if (caInfo.version != SUPPORTED_CA_VERSION) {
                throw IOException("Only version 1 is supported for ChipAuthenticationInfo")
            }
        }

        // Check if OID of cainfo is known
        for (caInfo in caInfos) {
            // Compared by OID equality; one unknown OID rejects the whole list, not just that
            // entry.
            if (!validOIDs.any { oid -> (oid == caInfo.protocolOid) }) {
                throw IOException("Invalid oid for cainfo")
            }
        }

        // If SecurityInfos contains more than one ChipAuthenticationPublicKeyInfo, each Chip Authentication Public Key Info must include a key identifier
        if (caPublicKeyInfos.size > 1) {
            // Only enforced with two or more public key infos; a lone public key info may omit its
            // keyId.
            for (cpki in caPublicKeyInfos) {
                if (cpki.keyId == null) {
                    throw IOException("Contains invalid ChipAuthenticationPublicKeyInfo")
                }
            }
            // key identifiers must be present in any ChipAuthenticationInfo entry
            for (cainfo in caInfos) {
                if (!cainfo.keyId.isPresent) {
                    throw IOException("KeyId must be present in any ChipAuthenticationInfo if there are multiple ChipAuthenticationPublicKeyInfo")
                }
            }
        }

        // parameterId is converted to Int so it compares with the public key infos' keyIds;
        // CAInfos without a keyId are skipped. Example: CAInfo keyIds [1, 2] against public key
        // keyIds [1, 2, 3] pass, against [4] fail.
        val keyIds = caInfos
            .map { cainfo ->
                if (cainfo.keyId.isPresent) cainfo.keyId.get().parameterId.toInt()
                else null
            }
            .filterNotNull()

        val availableKeyIds = caPublicKeyInfos
            .map { it.keyId }
            .filterNotNull()

        // if there is a key identifier, it must be identical with the one in the corresponding ChipAuthenticationPublicKeyInfo
        if (!availableKeyIds.containsAll(keyIds)) {
            throw IOException("Local key identifier(s) not disclosed in ChipAuthenticationPublicKeyInfo")
        }
    }
}

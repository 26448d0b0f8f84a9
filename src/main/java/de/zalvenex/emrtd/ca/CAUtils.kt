/*
 * Maps a Chip Authentication protocol OID to the symmetric cipher used for secure messaging
 * afterwards. The DH and ECDH variants of one cipher suite give the same algorithm.
 */
package de.zalvenex.emrtd.ca

import de.zalvenex.eid.card.asn1.ca.ObjectIdentifiers
import de.zalvenex.eid.card.crypto.keygeneration.CipherAlgorithm
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.eac.EACObjectIdentifiers

import java.io.IOException

object CAUtils {
    /**
     * Returns the cipher algorithm to be used
     */
    @Throws(IOException::class)
    fun getCipherAlgorithm(oid: ASN1ObjectIdentifier): CipherAlgorithm {
        // Matching uses ASN1ObjectIdentifier equality, so the OID must equal a constant exactly;
        // sharing its arc prefix is not enough.
        return if (oid == EACObjectIdentifiers.id_CA_DH_3DES_CBC_CBC || oid == EACObjectIdentifiers.id_CA_ECDH_3DES_CBC_CBC) {
            CipherAlgorithm.DESede
        } else if (oid == CAInfoObjectsValidator.ID_CA_DH_AES_CBC_CMAC_128 || oid == ObjectIdentifiers.ID_CA_ECDH_AES_CBC_CMAC_128) {
            CipherAlgorithm.AES128
        } else if (oid == CAInfoObjectsValidator.ID_CA_DH_AES_CBC_CMAC_192 || oid == CAInfoObjectsValidator.ID_CA_ECDH_AES_CBC_CMAC_192) {
            CipherAlgorithm.AES192
        } else if (oid == CAInfoObjectsValidator.ID_CA_DH_AES_CBC_CMAC_256 || oid == CAInfoObjectsValidator.ID_CA_ECDH_AES_CBC_CMAC_256) {
            CipherAlgorithm.AES256
        } else {
            // Any other OID ends here. ChipAuthenticationExecutor turns this IOException into a
            // ChipAuthenticationException.
            throw IOException("Invalid cipher algorithm")
        }
    }
}

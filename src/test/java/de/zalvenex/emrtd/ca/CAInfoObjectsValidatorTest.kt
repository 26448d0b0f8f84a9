package de.zalvenex.emrtd.ca

import de.zalvenex.eid.card.asn1.ca.CAInfo
import de.zalvenex.eid.card.asn1.ca.ObjectIdentifiers
import de.zalvenex.eid.core.support.Optional
import de.zalvenex.emrtd.asn1.ChipAuthenticationPublicKeyInfo
import java.io.IOException
import java.math.BigInteger
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.eac.EACObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Passes lists built by two helpers to CAInfoObjectsValidator.validateCAInfos. Two combinations
 * are accepted, and for each rejected one the exact IOException message is checked. Only the OID,
 * version and key id of a CAInfo and the key id of a public key info vary between cases.
 */
class CAInfoObjectsValidatorTest {
    private val aes = ObjectIdentifiers.ID_CA_ECDH_AES_CBC_CMAC_128

    /**
     * By default an AES version 1 info with no key id, and a given key id is wrapped in a KeyId.
     */
    private fun info(oid: ASN1ObjectIdentifier = aes, version: Int = 1, keyId: Long? = null) =
        CAInfo(oid, version, if (keyId == null) Optional.empty() else Optional.of(CAInfo.KeyId(BigInteger.valueOf(keyId))))

    /**
     * An ECDH key of 65 zero bytes, so keys differ only in the optional keyId.
     */
    private fun key(keyId: Int? = null) = ChipAuthenticationPublicKeyInfo(EACObjectIdentifiers.id_PK_ECDH,
        SubjectPublicKeyInfo(AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey), ByteArray(65)), keyId)

    private fun rejected(infos: List<CAInfo>, keys: List<ChipAuthenticationPublicKeyInfo>): String? =
        assertThrows(IOException::class.java) { CAInfoObjectsValidator.validateCAInfos(infos, keys) }.message

    @Test
    fun acceptedInfos() {
        CAInfoObjectsValidator.validateCAInfos(listOf(info()), listOf(key()))
        // A 3DES info naming key 2 is accepted among keys 1 and 2.
        CAInfoObjectsValidator.validateCAInfos(listOf(info(EACObjectIdentifiers.id_CA_ECDH_3DES_CBC_CBC, keyId = 2)), listOf(key(1), key(2)))
    }

    @Test
    fun rejectedInfos() {
        assertEquals("Only version 1 is supported for ChipAuthenticationInfo", rejected(listOf(info(version = 2)), listOf(key())))
        assertEquals("Invalid oid for cainfo", rejected(listOf(info(EACObjectIdentifiers.id_PK_ECDH)), listOf(key())))
        // Rejected because one key has an id and the other has none.
        assertEquals("Contains invalid ChipAuthenticationPublicKeyInfo", rejected(listOf(info(keyId = 1)), listOf(key(1), key())))
        assertEquals("KeyId must be present in any ChipAuthenticationInfo if there are multiple ChipAuthenticationPublicKeyInfo",
            rejected(listOf(info()), listOf(key(1), key(2))))
        // Key id 4 does not match the only key, which has id 1.
        assertEquals("Local key identifier(s) not disclosed in ChipAuthenticationPublicKeyInfo", rejected(listOf(info(keyId = 4)), listOf(key(1))))
    }
}

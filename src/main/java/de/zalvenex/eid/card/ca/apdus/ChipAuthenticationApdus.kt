package de.zalvenex.eid.card.ca.apdus

import de.zalvenex.eid.card.api.CommandAPDU
import de.zalvenex.eid.card.asn1.TLV
import de.zalvenex.eid.card.asn1.ca.CAInfo
import de.zalvenex.eid.card.asn1.ca.EphemeralPublicKey
import de.zalvenex.eid.core.support.Optional
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.util.BigIntegers

private fun keyReference(keyId: Optional<CAInfo.KeyId>): ByteArray =
    if (keyId.isPresent) TLV.encode(0x84, BigIntegers.asUnsignedByteArray(keyId.get().parameterId)) else ByteArray(0)

/** MSE:Set AT for Chip Authentication: DO80 protocol OID, DO84 key id if given. */
class MSESetATBuilder {
    private var oid: ASN1ObjectIdentifier? = null
    private var keyId: Optional<CAInfo.KeyId> = Optional.empty()

    fun cryptographicMechanismReference(oid: ASN1ObjectIdentifier) = apply { this.oid = oid }
    fun caParameterId(keyId: Optional<CAInfo.KeyId>) = apply { this.keyId = keyId }

    fun build(): CommandAPDU<Void?> {
        val value = checkNotNull(oid).encoded.let { it.copyOfRange(2, it.size) }
        return CommandAPDU.noResponse(0x00, 0x22, 0x41, 0xA4, TLV.encode(0x80, value) + keyReference(keyId))
    }
}

/** MSE:Set KAT (Chip Authentication with 3DES): DO91 ephemeral public key, DO84 key id if given. */
class MSESetKatBuilder {
    private var key: EphemeralPublicKey? = null
    private var keyId: Optional<CAInfo.KeyId> = Optional.empty()

    fun ephemeralPublicKey(key: EphemeralPublicKey) = apply { this.key = key }
    fun caParameterId(keyId: Optional<CAInfo.KeyId>) = apply { this.keyId = keyId }

    fun build(): CommandAPDU<Void?> =
        CommandAPDU.noResponse(0x00, 0x22, 0x41, 0xA6, TLV.encode(0x91, checkNotNull(key).key.bytes) + keyReference(keyId))
}

private fun generalAuthenticate(key: EphemeralPublicKey?): CommandAPDU<ByteArray> =
    CommandAPDU(0x00, 0x86, 0x00, 0x00, TLV.encode(0x7C, TLV.encode(0x80, checkNotNull(key).key.bytes)), 256) { it.check().data }

/** GENERAL AUTHENTICATE of Chip Authentication version 1: 7C { 80 PK }; answer 7C 00. */
class GeneralAuthenticateCAVersion1Builder {
    private var key: EphemeralPublicKey? = null

    fun ephemeralPublicKey(key: EphemeralPublicKey) = apply { this.key = key }
    fun build() = generalAuthenticate(key)
}

/** GENERAL AUTHENTICATE of Chip Authentication version 2: 7C { 80 PK }; answer 7C { 81 nonce, 82 token }. */
class GeneralAuthenticateBuilder {
    private var key: EphemeralPublicKey? = null

    fun ephemeralPublicKey(key: EphemeralPublicKey) = apply { this.key = key }
    fun build() = generalAuthenticate(key)
}

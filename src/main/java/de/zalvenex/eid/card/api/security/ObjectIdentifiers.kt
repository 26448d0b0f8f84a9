package de.zalvenex.eid.card.api.security

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.eac.EACObjectIdentifiers
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.asn1.x9.X9ECParameters

/** Chip Authentication protocol OIDs (BSI TR-03110-3): id-CA, id-CA-DH, id-CA-ECDH. */
object ObjectIdentifiers {
    @JvmField
    val CA_PROTOCOL: ASN1ObjectIdentifier = EACObjectIdentifiers.id_CA

    @JvmField
    val CA_DH_PROTOCOL: ASN1ObjectIdentifier = EACObjectIdentifiers.id_CA_DH

    @JvmField
    val CA_ECDH_PROTOCOL: ASN1ObjectIdentifier = EACObjectIdentifiers.id_CA_ECDH
}

/** PACE protocol OIDs (id-PACE 0.4.0.127.0.7.2.2.4). */
object PACEObjectIdentifiers {
    @JvmField
    val ID_PACE: ASN1ObjectIdentifier = ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.4")

    /** id-PACE-ECDH-GM: generic mapping on elliptic curves. */
    @JvmField
    val ID_PACE_ECDH_GM: ASN1ObjectIdentifier = ID_PACE.branch("2")

    /** ECDH generic mapping with 3DES, AES-128, AES-192 and AES-256. */
    @JvmField
    val DEFAULT_VALID_OIDS_EMRTD: List<ASN1ObjectIdentifier> = (1..4).map { ID_PACE_ECDH_GM.branch("$it") }
}

/** The standardized PACE domain parameter ids of elliptic curves (ICAO 9303-11, TR-03110-3). */
object PACESupportedCurves {
    @JvmField
    val ID_CURVE_MAP_EMRTD: Map<Int, X9ECParameters> = mapOf(
        8 to "secp192r1", 9 to "brainpoolP192r1", 10 to "secp224r1", 11 to "brainpoolP224r1",
        12 to "secp256r1", 13 to "brainpoolP256r1", 14 to "brainpoolP320r1", 15 to "secp384r1",
        16 to "brainpoolP384r1", 17 to "brainpoolP512r1", 18 to "secp521r1",
    ).mapValues { ECNamedCurveTable.getByName(it.value) }
}

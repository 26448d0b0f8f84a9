package de.zalvenex.eid.core.api.process

import de.zalvenex.eid.card.CardConnectionVerifier
import de.zalvenex.eid.core.support.Optional
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x9.X9ECParameters

/**
 * Settings of a process: how long a callback may take, the PACE security settings (defaults of the
 * process when empty) and the check made on a card that comes back after being lost.
 */
class Config(
    val callbackTimeoutMs: Long = 30_000,
    val securityConfig: Optional<SecurityConfig> = Optional.empty(),
    val cardConnectionVerifier: Optional<CardConnectionVerifier> = Optional.empty(),
)

/** PACE protocols accepted and the curves of the standardized domain parameter ids. */
class SecurityConfig(val paceIdCurveMap: Map<Int, X9ECParameters>, val validPACEOids: List<ASN1ObjectIdentifier>)

class SecurityConfigBuilder {
    private val oids = mutableListOf<ASN1ObjectIdentifier>()
    private val curves = mutableMapOf<Int, X9ECParameters>()

    fun addAllValidPACEOids(oids: Collection<ASN1ObjectIdentifier>) = apply { this.oids.addAll(oids) }
    fun putAllPACEIdCurveMap(curves: Map<Int, X9ECParameters>) = apply { this.curves.putAll(curves) }
    fun build() = SecurityConfig(curves.toMap(), oids.toList())
}

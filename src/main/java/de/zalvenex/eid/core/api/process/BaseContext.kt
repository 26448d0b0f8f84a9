/*
 * Gives a process its settings, card provider, callback dispatcher, status and result callbacks,
 * and the PACE curves and protocols it accepts; R fixes the result callback type, so each kind of
 * process reports its own outcomes.
 */
package de.zalvenex.eid.core.api.process

import de.zalvenex.eid.callback.CallbackDispatcher
import de.zalvenex.eid.card.api.CardProvider
import de.zalvenex.eid.core.api.callbacks.CardStatusCallback
import de.zalvenex.eid.core.api.callbacks.ResultCallback
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x9.X9ECParameters

/**
 * What a process of the eID core needs from its caller.
 */
interface BaseContext<R : ResultCallback> {
    fun config(): Config
    fun cardProvider(): CardProvider
    fun callbackHandler(): CallbackDispatcher
    fun cardStatusCallback(): CardStatusCallback
    fun resultCallback(): R
    fun curveMapPACE(): Map<Int, X9ECParameters>
    fun validPACEOids(): List<ASN1ObjectIdentifier>
}

package de.zalvenex.eid.core.api.process

import de.zalvenex.eid.callback.CallbackDispatcher
import de.zalvenex.eid.card.api.CardProvider
import de.zalvenex.eid.card.api.security.PACEObjectIdentifiers
import de.zalvenex.eid.card.api.security.PACESupportedCurves
import de.zalvenex.eid.core.api.callbacks.AuthenticationCallback
import de.zalvenex.eid.core.api.callbacks.CardStatusCallback
import de.zalvenex.eid.core.api.callbacks.OnlineAuthenticationResultCallback
import de.zalvenex.eid.core.api.callbacks.PasswordCallback
import de.zalvenex.eid.core.api.passwords.CardAccessNumber
import de.zalvenex.eid.core.api.passwords.PersonalIdentificationNumber
import java.net.URL
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x9.X9ECParameters

/**
 * What an online authentication needs: the TC token URL, the card, and the callbacks that report its
 * steps and ask for the PIN (and the CAN when the PIN is suspended).
 */
class OnlineAuthenticationContext(
    val config: Config,
    val tcTokenUrl: URL,
    val cardProvider: CardProvider,
    val callbackHandler: CallbackDispatcher,
    val cardStatusCallback: CardStatusCallback,
    val authenticationCallback: AuthenticationCallback,
    val pinCallback: PasswordCallback<PersonalIdentificationNumber>,
    val canCallback: PasswordCallback<CardAccessNumber>,
    val resultCallback: OnlineAuthenticationResultCallback,
) : BaseContext<OnlineAuthenticationResultCallback> {
    /** The PACE protocols and curves of eMRTDs serve the eID card too. */
    private val securityConfig: SecurityConfig = config.securityConfig.orElse(
        SecurityConfigBuilder()
            .addAllValidPACEOids(PACEObjectIdentifiers.DEFAULT_VALID_OIDS_EMRTD)
            .putAllPACEIdCurveMap(PACESupportedCurves.ID_CURVE_MAP_EMRTD).build()
    )

    override fun config(): Config = config
    override fun cardProvider(): CardProvider = cardProvider
    override fun callbackHandler(): CallbackDispatcher = callbackHandler
    override fun cardStatusCallback(): CardStatusCallback = cardStatusCallback
    override fun resultCallback(): OnlineAuthenticationResultCallback = resultCallback
    override fun curveMapPACE(): Map<Int, X9ECParameters> = securityConfig.paceIdCurveMap
    override fun validPACEOids(): List<ASN1ObjectIdentifier> = securityConfig.validPACEOids
}

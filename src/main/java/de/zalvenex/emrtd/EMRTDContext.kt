/*
 * Bundles what one eMRTD process needs: the generic Config, the card provider, the dispatcher,
 * five callbacks and the EMRTDConfig. It serves them through BaseContext and
 * PasswordCallbackProvider accessor overrides, and answers PACE curve and OID queries from one
 * SecurityConfig resolved when the object is built. The companion factories take an MRZ or a CAN
 * password callback and store either under the shared UnchangeablePassword callback type.
 */
package de.zalvenex.emrtd

import de.zalvenex.eid.callback.CallbackDispatcher
import de.zalvenex.eid.card.api.CardProvider
import de.zalvenex.eid.card.api.security.PACEObjectIdentifiers
import de.zalvenex.eid.card.api.security.PACESupportedCurves
import de.zalvenex.eid.core.api.callbacks.CardStatusCallback
import de.zalvenex.eid.core.api.callbacks.PasswordCallback
import de.zalvenex.eid.core.api.callbacks.PasswordCallbackProvider
import de.zalvenex.eid.core.api.passwords.CardAccessNumber
import de.zalvenex.eid.core.api.passwords.MachineReadableZone
import de.zalvenex.eid.core.api.passwords.UnchangeablePassword
import de.zalvenex.eid.core.api.process.BaseContext
import de.zalvenex.eid.core.api.process.Config
import de.zalvenex.eid.core.api.process.SecurityConfig
import de.zalvenex.eid.core.api.process.SecurityConfigBuilder
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x9.X9ECParameters

data class EMRTDContext(
    val config: Config,
    val cardProvider: CardProvider,
    val callbackHandler: CallbackDispatcher,
    val cardStatusCallback: CardStatusCallback,
    val emrtdStateCallback: EMRTDStateCallback,
    val resultCallback: EMRTDResultCallback,
    val passwordCallback: PasswordCallback<UnchangeablePassword>,
    val emrtdConfig: EMRTDConfig,
) : BaseContext<EMRTDResultCallback>, PasswordCallbackProvider<PasswordCallback<UnchangeablePassword>> {

    /**
     * Uses the SecurityConfig carried in config when present, otherwise one built from the eMRTD
     * default PACE OIDs and ID-to-curve map. Because orElse takes an already evaluated argument,
     * the fallback builder runs on every construction even when its result is discarded.
     */
    private val securityConfig: SecurityConfig = config.securityConfig.orElse(
        SecurityConfigBuilder()
            .addAllValidPACEOids(PACEObjectIdentifiers.DEFAULT_VALID_OIDS_EMRTD)
            .putAllPACEIdCurveMap(PACESupportedCurves.ID_CURVE_MAP_EMRTD).build()
    )

    /**
     * emrtdStateCallback and emrtdConfig get no accessor override here and are read as plain
     * properties.
     */
    override fun config(): Config = config
    override fun cardProvider(): CardProvider = cardProvider
    override fun callbackHandler(): CallbackDispatcher = callbackHandler
    override fun cardStatusCallback(): CardStatusCallback = cardStatusCallback
    override fun resultCallback(): EMRTDResultCallback = resultCallback
    override fun passwordCallback(): PasswordCallback<UnchangeablePassword> = passwordCallback
    /**
     * Both PACE answers come from securityConfig, so a Config without its own SecurityConfig
     * yields the eMRTD defaults.
     */
    override fun curveMapPACE(): Map<Int, X9ECParameters> = securityConfig.paceIdCurveMap
    override fun validPACEOids(): List<ASN1ObjectIdentifier> = securityConfig.validPACEOids

    companion object {

        /**
         * Wraps an MRZ password callback; the cast to PasswordCallback<UnchangeablePassword> is
         * unchecked because generic arguments are erased at runtime, so nothing about the password
         * type is verified here.
         */
        fun getInstanceWithMRZ(
            config: Config,
            cardProvider: CardProvider,
            callbackHandler: CallbackDispatcher,
            cardStatusCallback: CardStatusCallback,
            emrtdStateCallback: EMRTDStateCallback,
            resultCallback: EMRTDResultCallback,
            passwordCallback: PasswordCallback<MachineReadableZone>,
            emrtdConfig: EMRTDConfig,
        ) = EMRTDContext(
            config,
            cardProvider,
            callbackHandler,
            cardStatusCallback,
            emrtdStateCallback,
            resultCallback,
            passwordCallback as PasswordCallback<UnchangeablePassword>,
            emrtdConfig,
        )

        /**
         * Same as getInstanceWithMRZ but for a CAN password callback, cast the same unchecked way
         * into the shared field.
         */
        fun getInstanceWithCAN(
            config: Config,
            cardProvider: CardProvider,
            callbackHandler: CallbackDispatcher,
            cardStatusCallback: CardStatusCallback,
            emrtdStateCallback: EMRTDStateCallback,
            resultCallback: EMRTDResultCallback,
            passwordCallback: PasswordCallback<CardAccessNumber>,
            emrtdConfig: EMRTDConfig,
        ) = EMRTDContext(
            config,
            cardProvider,
            callbackHandler,
            cardStatusCallback,
            emrtdStateCallback,
            resultCallback,
            passwordCallback as PasswordCallback<UnchangeablePassword>,
            emrtdConfig,
        )
    }

}

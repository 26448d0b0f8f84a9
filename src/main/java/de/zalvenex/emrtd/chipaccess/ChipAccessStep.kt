/*
 * Opens a secure messaging channel to the chip with either BAC or PACE, chosen by the bacMode
 * config flag. processStep builds a CardLostLooper, creates exactly one executor and runs the
 * chosen protocol inside the looper. Both executors share one password supplier, which asks for
 * the password through callbacks and reports wrong tries, and one stop supplier that polls the
 * process's stoppable. On success it fires SECURED_CARD_CONNECTION and returns the adapter with
 * the BAC flag. Card, PACE and BAC failures are wrapped in ChipAccessProcessException, and the
 * finally block clears the executor's password whether the step succeeds or throws.
 */
package de.zalvenex.emrtd.chipaccess

import de.zalvenex.eid.card.DefaultCardConnectionVerifier
import de.zalvenex.eid.card.api.CardProviderException
import de.zalvenex.eid.card.sm.SMAdapter
import de.zalvenex.eid.core.api.passwords.UnchangeablePassword
import de.zalvenex.eid.core.callback.PasswordCallbackHelper
import de.zalvenex.eid.core.card.CardLostLooper
import de.zalvenex.eid.core.pace.PaceChatSupplier
import de.zalvenex.eid.core.pace.PaceExecutionException
import de.zalvenex.eid.core.pace.PacePasswordSupplier
import de.zalvenex.eid.core.pace.UnchangeablePasswordPaceExecutor
import de.zalvenex.eid.core.passwords.PasswordUtils
import de.zalvenex.eid.core.support.Optional
import de.zalvenex.eid.core.support.Supplier
import de.zalvenex.emrtd.EMRTDState
import de.zalvenex.emrtd.bac.BACExecutor
import de.zalvenex.emrtd.exception.BACExecutionException
import de.zalvenex.emrtd.exception.BasicAccessControlException
import de.zalvenex.emrtd.exception.ChipAccessProcessException

import java.io.IOException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ChipAccessStep(private val ctx: ChipAccessContext) {
    /**
     * Set only in performBAC's success branch and copied into the result, so it stays false
     * whenever PACE is used.
     */
    private var bacUsed = false

    private val passwordCallbackHelper: PasswordCallbackHelper<UnchangeablePassword> =
        PasswordCallbackHelper(
            ctx.processContext.callbackManager,
            ctx.emrtdContext,
        )

    /**
     * The second lambda forwards the remaining try count from the executor to the wrong-password
     * callback.
     */
    private val unchangeablePasswordSupplier: PacePasswordSupplier<UnchangeablePassword> = PacePasswordSupplier(
        { passwordCallbackHelper.askForPassword() },
        { triesLeft -> passwordCallbackHelper.passwordWrong(triesLeft) },
    )

    /**
     * Executors poll this so a stopped process can abort the protocol.
     */
    private val stopSupplier: Supplier<Boolean> = Supplier { ctx.processContext.stoppable.isStop }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(ChipAccessStep::class.java)
        /**
         * Fallback used when the configuration supplies no card connection verifier.
         */
        private val defaultCardConnectionVerifier: DefaultCardConnectionVerifier = DefaultCardConnectionVerifier(
            true,
            false,
        )
        /**
         * PACE here runs with no CHAT, because this supplier always yields an empty Optional.
         */
        private val emptyChatSupplier = PaceChatSupplier { Optional.empty() }
    }

    fun processStep(): ChipAccessStepResult {
        // The configured verifier takes precedence, and the default one is used only when the
        // config's Optional is empty.
        val cardLostLooper = CardLostLooper(
            ctx.processContext.stoppable,
            ctx.emrtdContext.cardProvider,
            ctx.callbackHelper,
            if (ctx.emrtdContext.config.cardConnectionVerifier.isPresent) ctx.emrtdContext.config.cardConnectionVerifier else Optional.of(defaultCardConnectionVerifier),
        )

        // Create the required executors
        val bacExecutor: BACExecutor?
        val paceExecutor: UnchangeablePasswordPaceExecutor<UnchangeablePassword>?
        if (ctx.emrtdContext.emrtdConfig.bacMode) {
            // Exactly one executor is non-null, and the later !! relies on bacMode giving the same
            // answer both times it is read.
            bacExecutor = BACExecutor(
                cardLostLooper.cardSupplier,
                stopSupplier,
                unchangeablePasswordSupplier,
                ctx.processContext.secureRandom,
            )

            paceExecutor = null
        } else {
            bacExecutor = null
            paceExecutor = UnchangeablePasswordPaceExecutor<UnchangeablePassword>(
                cardLostLooper.cardSupplier,
                stopSupplier,
                emptyChatSupplier,
                unchangeablePasswordSupplier,
                ctx.processContext.secureRandom,
                ctx.emrtdContext.validPACEOids(),
                ctx.emrtdContext.curveMapPACE(),
            )
        }

        try {
            // Assigned inside the looper's block. It stays null if that block never completes,
            // which the check after run turns into an IOException.
            var smAdapter: SMAdapter? = null
            cardLostLooper.run(
                {
                    smAdapter = if (ctx.emrtdContext.emrtdConfig.bacMode) performBAC(bacExecutor!!) else performPace(paceExecutor!!)
                    LOGGER.info("SecureMessaging channel established")
                },
            )
            val adapter = smAdapter ?: throw IOException("Problem initializing SMAdapter")

            // Fired only once a non-null adapter exists.
            ctx.callbackHelper.fireStateChanged(EMRTDState.SECURED_CARD_CONNECTION)
            return ChipAccessStepResult(adapter, bacUsed)
        } catch (e: CardProviderException) {
            throw ChipAccessProcessException("Error retrieving card", e)
        } catch (e: PaceExecutionException) {
            // BAC failures are handled inside performBAC. The IOException from the null check is
            // not caught here and propagates unchanged.
            ctx.callbackHelper.fireStateChanged(EMRTDState.PACE_FAILED)
            throw ChipAccessProcessException("Error executing PACE", e)
        } finally {
            // Runs on success too, after the adapter has been obtained.
            bacExecutor?.clearPassword()
            if (paceExecutor != null) {
                PasswordUtils.clear(paceExecutor.currentPassword)
            }
        }
    }

    private fun performPace(paceExecutor: UnchangeablePasswordPaceExecutor<UnchangeablePassword>): SMAdapter {
        LOGGER.info("Perform PACE")
        // The SM adapter is taken from the execute result's card property.
        val executeResult = paceExecutor.execute()
        LOGGER.info("PACE successful")
        return executeResult.card
    }

    private fun performBAC(bacExecutor: BACExecutor): SMAdapter {
        LOGGER.info("Use BAC mode")
        // Only BasicAccessControlException and BACExecutionException fire BAC_FAILED and are
        // wrapped, and any other throwable is rethrown as is. On success, bacUsed is set before
        // getOrThrow returns the adapter.
        return runCatching { bacExecutor.execute() }
            .onSuccess { bacUsed = true }
            .onFailure { e ->
                when (e) {
                    is BasicAccessControlException,
                    is BACExecutionException,
                    -> {
                        ctx.callbackHelper.fireStateChanged(EMRTDState.BAC_FAILED)
                        throw ChipAccessProcessException("Error during Chip Access Procedure with Basic Access Control", e)
                    }
                    else -> throw e
                }
            }
            .getOrThrow()
    }
}

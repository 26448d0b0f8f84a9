/*
 * Runs BAC until it succeeds or a stop is requested, and wraps the result in a secure messaging
 * adapter for the card. The MRZ is asked from the password callbacks once and kept in the mrz
 * field across calls. On a wrong MRZ it is cleared and asked for again with unlimited tries.
 * Errors from BAC, from the secret state or from the callbacks end the run as
 * BACExecutionException. CardLostException, StopException and NoEMRTDCardException are not caught
 * here.
 */
package de.zalvenex.emrtd.bac

import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardLostException
import de.zalvenex.eid.card.api.NoEMRTDCardException
import de.zalvenex.eid.card.pace.InvalidSecretStateException
import de.zalvenex.eid.card.pace.apdus.InvalidSecretException
import de.zalvenex.eid.card.sm.SMAdapter
import de.zalvenex.eid.core.StopException
import de.zalvenex.eid.core.Stoppable
import de.zalvenex.eid.core.api.callbacks.PasswordCallback
import de.zalvenex.eid.core.api.passwords.MachineReadableZone
import de.zalvenex.eid.core.api.passwords.UnchangeablePassword
import de.zalvenex.eid.core.callback.CallbackException
import de.zalvenex.eid.core.pace.PacePasswordCallbacks
import de.zalvenex.eid.core.passwords.PasswordUtils
import de.zalvenex.eid.core.support.Supplier
import de.zalvenex.eid.core.support.ThrowingSupplier
import de.zalvenex.emrtd.Utils
import de.zalvenex.emrtd.exception.BACExecutionException
import de.zalvenex.emrtd.exception.BasicAccessControlException
import org.bouncycastle.util.Arrays

import java.security.SecureRandom

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BACExecutor(
    private val emrtdCardProvider: ThrowingSupplier<Card, CardLostException>,
    stopSupplier: Supplier<Boolean>,
    private val passwordCallbacks: PacePasswordCallbacks<UnchangeablePassword>,
    private val secureRandom: SecureRandom
) : Stoppable.StopReceiver(stopSupplier) {

    /**
     * Null until initMrz fills it. It is kept across execute calls, so a later call reuses the
     * last MRZ.
     */
    private var mrz: MachineReadableZone? = null

    @Throws(CardLostException::class, StopException::class, NoEMRTDCardException::class)
    fun execute(): SMAdapter {
        try {
            LOGGER.info("Executing BAC")
            val card = emrtdCardProvider.get()
            // The card is got before the MRZ is asked for, so a missing card fails without a
            // prompt.
            initMrz()
            // Each pass builds a new context and a new BAC from the current MRZ, and only a wrong
            // MRZ leads to another pass.
            while (!shouldStop()) {
                try {
                    val bacContext = BACContext(card, PasswordUtils.getSecret(mrz), secureRandom)
                    val bacResult = BAC(bacContext).process()
                    LOGGER.info("BAC successful")

                    // SSC = last 4 bytes of RND.IC || last 4 bytes of RND.IFD
                    val ssc = Arrays.concatenate(
                        Arrays.copyOfRange(bacResult.rndIC, 4, 8),
                        Arrays.copyOfRange(bacResult.rndIFD, 4, 8)
                    )
                    // The 8-byte SSC and the session keys from BAC go to the adapter together with
                    // the same card.
                    return SMAdapter(card, bacResult.smKeys, Utils.toImmutableByteArray(ssc))
                } catch (e: InvalidSecretException) {
                    LOGGER.info("unchangeable password mrz was wrong")
                    // Replaces the MRZ and goes back to the loop, which checks shouldStop before
                    // trying again.
                    updateMrz()
                } catch (e: BasicAccessControlException) {
                    LOGGER.info("Exception during BAC", e)
                    throw BACExecutionException(cause = e)
                } catch (e: InvalidSecretStateException) {
                    LOGGER.info("Unknown secret state error", e)
                    throw BACExecutionException(cause = e)
                }
            }
        } catch (e: CallbackException) {
            LOGGER.error("Received no password from callback")
            throw BACExecutionException(cause = e)
        }
        // Reached only when shouldStop ends the loop before any BAC run succeeds.
        throw BACExecutionException("Unknown error")
    }

    @Throws(CallbackException::class, StopException::class)
    private fun updateMrz() {
        LOGGER.debug("updateMRZ")
        try {
            // The old MRZ is cleared before the callback's answer replaces the reference.
            clearPassword()
            this.mrz = passwordCallbacks.wrongPassword(PasswordCallback.TriesLeft.UNLIMITED) as MachineReadableZone
        } catch (e: ClassCastException) {
            LOGGER.error("Invalid secret type")
            // Asks again for as long as the callback returns something other than a
            // MachineReadableZone.
            updateMrz()
        }
    }

    @Throws(CallbackException::class, StopException::class)
    private fun initMrz() {
        LOGGER.debug("initMRZ")

        // Asks only when no MRZ is held yet. If the answer has the wrong type, updateMrz asks
        // again through wrongPassword.
        if (this.mrz == null) {
            LOGGER.debug("initMRZ with mrz = null")
            try {
                this.mrz = passwordCallbacks.password() as MachineReadableZone
            } catch (e: ClassCastException) {
                LOGGER.error("Invalid secret type")
                updateMrz()
            }
        }
    }

    /**
     * Clears the held MRZ through PasswordUtils but leaves the reference in the field.
     */
    fun clearPassword() {
        val mrz = this.mrz
        if (mrz != null) {
            PasswordUtils.clear(mrz)
        }
    }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(BACExecutor::class.java)
    }

}

/*
 * Runs Basic Access Control on a card in one call to process. It selects the eMRTD application,
 * gets the card's challenge, builds a token that is encrypted and MACed and sends it with EXTERNAL
 * AUTHENTICATE, then checks the card's reply and derives the session keys. K_ENC and K_MAC come
 * from the seed taken from the MRZ secret in BACContext. The same keys build the token and then
 * check and decrypt the reply, so the order of the steps is fixed. A failed check ends the run
 * with a BasicAccessControlException.
 */
package de.zalvenex.emrtd.bac

import de.zalvenex.eid.card.StatusWordException
import de.zalvenex.eid.card.api.CardLostException
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.eid.card.api.NoEMRTDCardException
import de.zalvenex.eid.card.bac.apdus.ExternalAuthenticateBuilder
import de.zalvenex.eid.card.bac.apdus.SelectEMRTDApplicationBuilder
import de.zalvenex.eid.card.crypto.DESCBCCipher
import de.zalvenex.eid.card.crypto.DESMac3
import de.zalvenex.eid.card.crypto.keygeneration.SMKeyGenerator3DES
import de.zalvenex.eid.card.pace.apdus.InvalidSecretException
import de.zalvenex.eid.card.ta.apdus.GetChallengeBuilder
import de.zalvenex.emrtd.Utils
import de.zalvenex.emrtd.exception.BasicAccessControlException
import org.bouncycastle.util.Arrays

import java.io.IOException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BAC(private val bacContext: BACContext) {
    /**
     * Used to encrypt the token and again to decrypt the card's reply, both under the same K_ENC.
     */
    private val cipher = DESCBCCipher()

    @Throws(
        BasicAccessControlException::class,
        CardLostException::class,
        InvalidSecretException::class,
        NoEMRTDCardException::class
    )
    fun process(): BACResult {
        try {
            bacContext.card.transceive(SelectEMRTDApplicationBuilder().build())
        } catch (e: StatusWordException) {
            // A failed select is reported apart from BAC errors, as a card without the eMRTD
            // application.
            throw NoEMRTDCardException("Could not select emrtd application", e)
        }

        val challenge = try {
            LOGGER.info("Retrieve challenge from card")
            bacContext.card.transceive(GetChallengeBuilder().build()).bytes
        } catch (e: CardProcessingException) {
            throw BasicAccessControlException("Failed to retrieve challenge", e)
        }

        // A fresh 8-byte terminal nonce and a 16-byte key share. S is 8 + challenge + 16 bytes
        // long, so 32 bytes for an 8-byte challenge.
        val rndIFD = ByteArray(NONCE_RND_IFD_LENGTH).also { bacContext.secureRandom.nextBytes(it) }
        val kIFD = ByteArray(K_IFD_LENGTH).also { bacContext.secureRandom.nextBytes(it) }
        // S = RND.IFD || RND.IC || K.IFD
        val s = Arrays.concatenate(Arrays.concatenate(rndIFD, challenge), kIFD)
        // copyOf keeps the first 16 bytes and pads a shorter array with zero bytes up to 16.
        val keySeed = bacContext.mrzInformation.bytes.copyOf(K_SEED_LENGTH)

        LOGGER.info("Generate K_ENC and K_MAC")
        val k = SMKeyGenerator3DES(Utils.toImmutableByteArray(keySeed)).generate()

        LOGGER.info("Generate Authentication Token")
        // Each BAC run has its own cipher, set to this run's K_ENC.
        cipher.init(k.kenc)
        val eifd = cipher.encrypt(Utils.toImmutableByteArray(s))
        val kmac = k.kmac
        val m3des = DESMac3(kmac)
        // The MAC is taken over the ciphertext, and the same DESMac3 later checks the card's MAC.
        val mifd = m3des.generate(eifd)

        try {
            LOGGER.info("Transceive Authentication Token")
            val response = bacContext.card.transceive(
                ExternalAuthenticateBuilder().data(Utils.toImmutableByteArray(Arrays.concatenate(eifd.bytes, mifd.bytes)))
                    .build()
            )

            // The reply's MAC is checked before decrypting, so a reply not made with K_MAC is
            // rejected before its content is used.
            val calculatedMICC = m3des.generate(response.eICC())
            if (!calculatedMICC.bytes.contentEquals(response.mICC().bytes)) throw BasicAccessControlException("mICC wrong")

            // decrypted response: RND.IC || RND.IFD || K.IC
            val sICC = cipher.decrypt(response.eICC())
            // For a 32-byte sICC, bytes 0..7 are RND.IC, bytes 8..15 are RND.IFD and bytes 16..31
            // are K.IC.
            val rndICFromResult = Arrays.copyOfRange(sICC.bytes, 0, NONCE_RND_IC_LENGTH)
            // The card must send back its own challenge and this run's RND.IFD, or the run fails.
            if (!rndICFromResult.contentEquals(challenge)) throw BasicAccessControlException("challenge wrong")

            val rndIFDFromResult = Arrays.copyOfRange(
                sICC.bytes,
                NONCE_RND_IC_LENGTH,
                NONCE_RND_IC_LENGTH + NONCE_RND_IFD_LENGTH
            )
            if (!rndIFDFromResult.contentEquals(rndIFD)) throw BasicAccessControlException("RndIFD wrong")

            val kIC = Arrays.copyOfRange(
                sICC.bytes,
                NONCE_RND_IC_LENGTH + NONCE_RND_IFD_LENGTH,
                NONCE_RND_IC_LENGTH + NONCE_RND_IFD_LENGTH + K_IFD_LENGTH
            )
            if (kIC.size != kIFD.size) throw BasicAccessControlException("kIFD.size != kICFromResult.size")

            // The session keys come from the XOR of both key shares, using the same generator as
            // for the MRZ seed.
            val kSeedBytes = calcKSeedWithIC(kIFD, kIC)
            val sessionKeys = SMKeyGenerator3DES(Utils.toImmutableByteArray(kSeedBytes)).generate()
            return BACResult(sessionKeys, rndICFromResult, rndIFD)
        } catch (e: InvalidSecretException) {
            throw e
        } catch (e: CardProcessingException) {
            throw BasicAccessControlException("Error during mutual authentication", e)
        } catch (e: IOException) {
            throw BasicAccessControlException("Error during mutual authentication", e)
        }
    }

    // session key seed = K.IFD xor K.IC
    private fun calcKSeedWithIC(kIFD: ByteArray, kIC: ByteArray): ByteArray {
        val resultSeed = ByteArray(kIFD.size)
        // Loops over the length of kIFD, and process checks the size of kIC beforehand. Example:
        // 0x5A xor 0x0F gives 0x55.
        for (i in 0..kIFD.size - 1) {
            resultSeed[i] = (kIFD[i].toInt() xor kIC[i].toInt()).toByte()
        }
        return resultSeed
    }

    companion object {
        /**
         * Length of the key seed passed to SMKeyGenerator3DES.
         */
        private const val K_SEED_LENGTH = 16;
        private const val NONCE_RND_IC_LENGTH = 8
        private const val NONCE_RND_IFD_LENGTH = 8
        private const val K_IFD_LENGTH = 16

        private val LOGGER: Logger = LoggerFactory.getLogger(BAC::class.java)
    }
}

/*
 * Runs Chip Authentication over an existing secure messaging channel and returns a new SMAdapter
 * keyed from its result. execute first validates the CA objects, then picks the first CAInfo and
 * its matching chip public key, and builds an ephemeral key pair from that key. It sends the
 * ephemeral public key to the card, with MSE Set KAT for 3DES or with MSE Set AT plus General
 * Authenticate for AES, and then derives the session keys locally. These commands travel through
 * the old smAdapter, and only its card is carried into the returned adapter.
 */
package de.zalvenex.emrtd.ca

import de.zalvenex.eid.card.api.CardLostException
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.eid.card.api.CommandAPDU
import de.zalvenex.eid.card.api.ImmutableByteArray
import de.zalvenex.eid.card.asn1.ca.CAInfo
import de.zalvenex.eid.card.asn1.ca.EphemeralPublicKey
import de.zalvenex.eid.card.ca.ChipAuthenticationException
import de.zalvenex.eid.card.ca.apdus.GeneralAuthenticateBuilder
import de.zalvenex.eid.card.ca.apdus.GeneralAuthenticateCAVersion1Builder
import de.zalvenex.eid.card.ca.apdus.MSESetATBuilder
import de.zalvenex.eid.card.ca.apdus.MSESetKatBuilder
import de.zalvenex.eid.card.crypto.keygeneration.CipherAlgorithm
import de.zalvenex.eid.card.crypto.keygeneration.KeyPairGenerator
import de.zalvenex.eid.card.crypto.keygeneration.SMKeyGenerator
import de.zalvenex.eid.card.crypto.keygeneration.SMKeyGenerator3DES
import de.zalvenex.eid.card.crypto.keygeneration.SMKeyGeneratorAES
import de.zalvenex.eid.card.sm.SMAdapter
import de.zalvenex.emrtd.Utils
import de.zalvenex.emrtd.asn1.ChipAuthenticationPublicKeyInfo
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.params.DHPublicKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.util.PublicKeyFactory

import java.io.IOException
import java.security.SecureRandom

import org.slf4j.LoggerFactory

class ChipAuthenticationExecutor(private val smAdapter: SMAdapter,
                                 private val secureRandom: SecureRandom,
                                 private val caInfos: List<CAInfo>,
                                 private val caPublicKeyInfos: List<ChipAuthenticationPublicKeyInfo>) {

    companion object {
        private val LOGGER = LoggerFactory.getLogger(ChipAuthenticationExecutor::class.java)
    }

    @Throws(CardLostException::class, ChipAuthenticationException::class)
    fun execute(): SMAdapter {
        LOGGER.trace("Number of ChipAuthenticationInfo entries: " + caInfos.size)

        // Execute the Chip Authentication protocol
        return try {
            LOGGER.info("Validate ChipAuthenticationInfo and ChipAuthenticationPublicKeyInfo objects")
            CAInfoObjectsValidator.validateCAInfos(caInfos, caPublicKeyInfos)

            // Only the first CAInfo is used. With an empty caInfos, first() throws
            // NoSuchElementException, which none of the handlers below catch.
            val caInfo = caInfos.first()
            // A single public key info is taken whatever its key id. Otherwise the validator has
            // already required a keyId on every CAInfo, so get() finds a value. For example, a
            // CAInfo keyId of 2 with infos keyed 1 and 2 selects the second. With no infos, the
            // lambda never runs and the exception below is thrown.
            val publicKeyInfo = if (caPublicKeyInfos.size == 1) caPublicKeyInfos.first() else caPublicKeyInfos
                .firstOrNull { p -> p.keyId == caInfo.keyId.get().parameterId.toInt() } // get caInfo.keyId.parameterId
                ?: throw ChipAuthenticationException("No matching keyID found in ChipAuthenticationPublicKeyInfo")

            // Decodes the chip's static public key into BouncyCastle DH or EC parameters. These
            // are used both for key pair generation and for key derivation.
            val publicKey = PublicKeyFactory.createKey(publicKeyInfo.chipAuthenticationPublicKey)
            val keyPairGenerator = KeyPairGenerator()
            val keyPair = keyPairGenerator.generateKeyPair(publicKey, secureRandom)
            val cipherAlgorithm = CAUtils.getCipherAlgorithm(caInfo.protocolOid)
            // The ephemeral key is sent to the card before the local session keys are derived. A
            // CardProcessingException here aborts the run before any new adapter exists.
            sendPublicKeyToCard(cipherAlgorithm, caInfo, keyPair)
            // The AES generator receives cipherAlgorithm, from which it can tell the 128, 192 and
            // 256 variants apart. The 3DES generator has a single variant.
            val smKeyGenerator: SMKeyGenerator =
                when (cipherAlgorithm != CipherAlgorithm.DESede) {
                    true -> SMKeyGeneratorAES(keyPair.private, publicKey, cipherAlgorithm)
                    else -> SMKeyGenerator3DES(keyPair.private, publicKey)
                }
            val smKeys = smKeyGenerator.generate()

            // Only the 3DES adapter is built with the extra one-byte value 0.
            when (cipherAlgorithm != CipherAlgorithm.DESede) {
                true -> SMAdapter(smAdapter.card, smKeys)
                else -> SMAdapter(smAdapter.card, smKeys, ImmutableByteArray.of(byteArrayOf(0)))
            }
        } catch (e: IOException) {
            LOGGER.error("error during Chip Authentication", e)
            // Covers IOExceptions from validation, OID mapping, key decoding and key encoding.
            throw ChipAuthenticationException("Error during IO operation", e)
        } catch (e: ChipAuthenticationException) {
            LOGGER.error("error during Chip Authentication", e)
            // Rethrown as is, so it is not wrapped a second time.
            throw e
        } catch (e: CardProcessingException) {
            LOGGER.error("error during Chip Authentication", e)
            throw ChipAuthenticationException("Error during MSESetAT/GeneralAuthenticate or MSESetKAT", e)
        }
    }

    @Throws(ChipAuthenticationException::class, CardLostException::class, CardProcessingException::class, IOException::class)
    private fun sendPublicKeyToCard(cipherAlgorithm: CipherAlgorithm, caInfo: CAInfo, keyPair: AsymmetricCipherKeyPair) {
        val ephemeralPublicKey = generateEphemeralPublicKey(keyPair)
        when (cipherAlgorithm) {
            CipherAlgorithm.DESede -> sendMSESetKat(caInfo, ephemeralPublicKey)
            // CAUtils only returns these four values, so the else branch is reached only if that
            // mapping changes.
            CipherAlgorithm.AES128, CipherAlgorithm.AES192, CipherAlgorithm.AES256 -> sendMSESetATAndGeneralAuth(caInfo, ephemeralPublicKey)
            else -> throw ChipAuthenticationException("Invalid cipher algorithm")
        }
    }

    @Throws(CardProcessingException::class, IOException::class, CardLostException::class)
    private fun sendMSESetATAndGeneralAuth(caInfo: CAInfo,
                                           ephemeralPublicKey: EphemeralPublicKey) {
        // caInfo.keyId is passed as it is, so the key reference is included only when the CAInfo
        // carries one.
        val mseSetAT: CommandAPDU<Void?> = MSESetATBuilder().cryptographicMechanismReference(caInfo.cryptographicMechanismReference).caParameterId(caInfo.keyId).build()
        smAdapter.transceive(mseSetAT)

        // The validator admits only version 1, so the version 1 builder is the one used after
        // validation.
        val generalAuthenticateCommand =
                if (caInfo.version == 1) GeneralAuthenticateCAVersion1Builder().ephemeralPublicKey(ephemeralPublicKey).build()
                else GeneralAuthenticateBuilder().ephemeralPublicKey(ephemeralPublicKey).build()
        smAdapter.transceive(generalAuthenticateCommand)
    }

    @Throws(CardProcessingException::class, IOException::class, CardLostException::class)
    private fun sendMSESetKat(caInfo: CAInfo,
                              ephemeralPublicKey: EphemeralPublicKey) {
        val mseSetKatCommand: CommandAPDU<Void?> = MSESetKatBuilder().ephemeralPublicKey(ephemeralPublicKey).caParameterId(caInfo.keyId).build()
        smAdapter.transceive(mseSetKatCommand)
    }

    @Throws(IOException::class)
    private fun generateEphemeralPublicKey(keyPair: AsymmetricCipherKeyPair): EphemeralPublicKey {
        when (keyPair.public) {
            is ECPublicKeyParameters -> {
                // The EC point is encoded uncompressed, so getEncoded is called with false.
                return EphemeralPublicKey(Utils.toImmutableByteArray((keyPair.public as ECPublicKeyParameters).q.getEncoded(false)))
            }
            is DHPublicKeyParameters -> {
                // BigInteger.toByteArray is two's complement. A y whose top bit is set gets a
                // leading 0x00 byte, so for example a 256-byte value becomes 257 bytes.
                return EphemeralPublicKey(Utils.toImmutableByteArray((keyPair.public as DHPublicKeyParameters).y.toByteArray()))
            }
            else -> throw IOException("Generated keypair has unsupported format")
        }
    }
}

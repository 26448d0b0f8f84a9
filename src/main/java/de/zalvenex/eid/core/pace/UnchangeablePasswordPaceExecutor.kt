/*
 * Establishes a PACE channel with the chip and returns a secure-messaging card for the following
 * steps. execute gets the card, selects the protocol from EF.CardAccess, then repeats authenticate
 * until the card accepts the password; a refused password is cleared and a new one is asked for.
 * currentPassword carries the password across calls, so a second execute after a lost card reuses
 * it instead of asking again. Card, callback and password-state errors become
 * PaceExecutionException, while CardLostException and StopException pass through unchanged.
 */
package de.zalvenex.eid.core.pace

import de.zalvenex.eid.card.FileReader
import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardLostException
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.eid.card.api.CommandAPDU
import de.zalvenex.eid.card.api.security.PACEObjectIdentifiers
import de.zalvenex.eid.card.asn1.TLV
import de.zalvenex.eid.card.crypto.keygeneration.CipherAlgorithm
import de.zalvenex.eid.card.crypto.keygeneration.SMKeyGenerator
import de.zalvenex.eid.card.pace.InvalidSecretStateException
import de.zalvenex.eid.card.pace.apdus.InvalidSecretException
import de.zalvenex.eid.card.sm.SMAdapter
import de.zalvenex.eid.card.sm.SMKeys
import de.zalvenex.eid.core.StopException
import de.zalvenex.eid.core.Stoppable
import de.zalvenex.eid.core.api.callbacks.PasswordCallback
import de.zalvenex.eid.core.api.passwords.Password
import de.zalvenex.eid.core.api.passwords.UnchangeablePassword
import de.zalvenex.eid.core.callback.CallbackException
import de.zalvenex.eid.core.passwords.PasswordUtils
import de.zalvenex.eid.core.support.Supplier
import de.zalvenex.eid.core.support.ThrowingSupplier
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1Set
import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.util.BigIntegers
import org.slf4j.LoggerFactory
import java.math.BigInteger
import java.security.SecureRandom

/**
 * PACE (ICAO 9303-11, BSI TR-03110-3) with ECDH generic mapping: reads EF.CardAccess, picks the first
 * PACEInfo whose protocol and standardized domain parameters are accepted, sends MSE:Set AT with the
 * password reference (MRZ 01, CAN 02, PIN 03) and runs the four GENERAL AUTHENTICATE steps. A
 * password the card refuses (63CX, 6300) is asked again through wrongPassword, with the tries
 * left the card tells for a PIN and UNLIMITED for MRZ and CAN.
 */
class UnchangeablePasswordPaceExecutor<P : Password>(
    private val cardSupplier: ThrowingSupplier<Card, CardLostException>,
    stopSupplier: Supplier<Boolean>,
    private val chatSupplier: PaceChatSupplier,
    private val passwordSupplier: PacePasswordCallbacks<P>,
    private val secureRandom: SecureRandom,
    private val validPACEOids: List<ASN1ObjectIdentifier>,
    private val curveMap: Map<Int, X9ECParameters>,
) : Stoppable.StopReceiver(stopSupplier) {

    /** The password last used; kept for a run after a card loss. */
    var currentPassword: P? = null
        private set

    /** card: secure messaging with the PACE session keys, SSC 0; piccPublicKey: the chip's ephemeral key. */
    class PaceResult(val card: SMAdapter, val piccPublicKey: ByteArray)

    @Throws(PaceExecutionException::class, CardLostException::class, StopException::class)
    fun execute(): PaceResult {
        /**
         * A CardLostException here or from any transceive is not caught, so a surrounding loop can
         * rerun execute with a new card.
         */
        val card = cardSupplier.get()
        try {
            val (oid, parameterId) = selectProtocol(card)
            // Reuses the last password unless it was cleared; a refused password is cleared before
            // the retry, so only an accepted or interrupted one is reused.
            var password = currentPassword?.takeUnless { it.cleared } ?: passwordSupplier.password()
            while (true) {
                // Stored before the attempt, so a card lost during authenticate leaves this
                // password for the rerun.
                currentPassword = password
                checkStop()
                try {
                    // selectProtocol returns only ids present in curveMap, so checkNotNull does
                    // not fail here.
                    return authenticate(card, oid, checkNotNull(curveMap[parameterId]), parameterId, password)
                } catch (e: InvalidSecretException) {
                    LOGGER.info("PACE password refused, status word {}", "%04X".format(e.sw))
                    // A CAN or MRZ, or a negative count, gives UNLIMITED; a PIN refusal with
                    // e.triesLeft 2 gives TriesLeft(2).
                    val triesLeft =
                        if (password is UnchangeablePassword || e.triesLeft < 0) PasswordCallback.TriesLeft.UNLIMITED
                        else PasswordCallback.TriesLeft(e.triesLeft)
                    PasswordUtils.clear(password)
                    // A cancel arrives as CallbackException and ends as "No password"; a stop
                    // while waiting throws StopException out of execute.
                    password = passwordSupplier.wrongPassword(triesLeft)
                }
            }
        } catch (e: CardProcessingException) {
            // Covers unparsable EF.CardAccess, invalid chip points and answers lacking the
            // expected tag.
            throw PaceExecutionException("PACE failed", e)
        } catch (e: CallbackException) {
            throw PaceExecutionException("No password", e)
        } catch (e: InvalidSecretStateException) {
            // Thrown by getSecret when the password is null or already cleared.
            throw PaceExecutionException("Password not usable", e)
        }
    }

    private fun selectProtocol(card: Card): Pair<ASN1ObjectIdentifier, Int> {
        // Any parse failure, including data that is not a SET of SEQUENCEs, becomes
        // CardProcessingException and so "PACE failed".
        val infos = FileReader(card).read(EF_CARD_ACCESS_SFI) { data ->
            try {
                ASN1Set.getInstance(ASN1Primitive.fromByteArray(data)).map { ASN1Sequence.getInstance(it) }
            } catch (e: Exception) {
                throw CardProcessingException("EF.CardAccess not parsable", e)
            }
        }
        for (info in infos) {
            val oid = ASN1ObjectIdentifier.getInstance(info.getObjectAt(0))
            // Only ECDH generic mapping protocols the caller accepts are used, and a third
            // element, the standardized domain parameter id, must exist.
            if (!oid.on(PACEObjectIdentifiers.ID_PACE_ECDH_GM) || oid !in validPACEOids || info.size() < 3) continue
            val parameterId = (info.getObjectAt(2) as? ASN1Integer)?.intValueExact() ?: continue
            // The first entry in file order with a known curve wins; later entries are not looked
            // at.
            if (parameterId in curveMap) return oid to parameterId
        }
        // Not caught in execute, so it leaves as it is.
        throw PaceExecutionException("No supported PACE protocol in EF.CardAccess")
    }

    private fun authenticate(card: Card, oid: ASN1ObjectIdentifier, curve: X9ECParameters, parameterId: Int, password: P): PaceResult {
        // The last OID arc picks the cipher algorithm by position: an arc of 2 selects
        // values()[1], so the enum order must match these arcs.
        val algorithm = CipherAlgorithm.values()[oid.id.substringAfterLast('.').toInt() - 1]
        val secret = PasswordUtils.getSecret(password).bytes
        val kPi = SMKeyGenerator.kdf(secret, 3, algorithm)
        secret.fill(0)
        // Drops the two-byte tag and length header of the DER-encoded OID, leaving the content
        // bytes used under tags 80 and 06.
        val oidValue = oid.encoded.let { it.copyOfRange(2, it.size) }
        val chat = chatSupplier.get()
        // MSE data: 80 protocol, 83 password reference, 84 parameter id, then the encoded CHAT
        // when one is supplied.
        val mse = TLV.encode(0x80, oidValue) + TLV.encode(0x83, byteArrayOf(PasswordUtils.paceReference(password).toByte())) +
            TLV.encode(0x84, byteArrayOf(parameterId.toByte())) + (if (chat.isPresent) chat.get().bytes else ByteArray(0))
        // A PIN's retry counter warning (63CX) does not stop PACE.
        card.transceive(CommandAPDU(0x00, 0x22, 0xC1, 0xA4, mse, 0) { r -> if (r.sw and 0xFFF0 != 0x63C0) r.check() })

        // Step one sends an empty 7C and gets the encrypted nonce z under tag 80; chained steps
        // keep the card within the GENERAL AUTHENTICATE sequence.
        val z = generalAuthenticate(card, true, ByteArray(0), 0x80)
        // cbc under kPi turns z into the nonce s, which scales the generator in the mapping below.
        val s = SMKeys(algorithm, kPi, kPi).cbc(false, ByteArray(algorithm.blockSize), z)

        val g = curve.g
        val n = curve.n
        // Random mapping key in [1, n-1]; its point goes out under 81 and the chip's mapping point
        // comes back under 82.
        val mapPrivate = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), secureRandom)
        val mapPicc = point(curve, generalAuthenticate(card, true, TLV.encode(0x81, g.multiply(mapPrivate).getEncoded(false)), 0x82))
        val h = mapPicc.multiply(mapPrivate)
        // Generic mapping: G' = s·G + H, where H is the shared point of the two mapping keys.
        val mappedG = g.multiply(BigInteger(1, s)).add(h).normalize()
        if (mappedG.isInfinity) throw CardProcessingException("Mapped generator is the point at infinity")

        val ephPrivate = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), secureRandom)
        val ephPcd = mappedG.multiply(ephPrivate).normalize()
        val ephPicc = point(curve, generalAuthenticate(card, true, TLV.encode(0x83, ephPcd.getEncoded(false)), 0x84))
        // The chip's ephemeral key must differ from its mapping key; equal points abort the run.
        if (ephPicc == mapPicc) throw CardProcessingException("Chip reused its mapping key")
        val sharedPoint = ephPicc.multiply(ephPrivate).normalize()
        if (sharedPoint.isInfinity) throw CardProcessingException("Shared secret is the point at infinity")
        // The shared secret is the x coordinate padded to the field length: a 256-bit field gives
        // (256+7)/8 = 32 bytes, a 521-bit field 66 bytes.
        val k = BigIntegers.asUnsignedByteArray((curve.curve.fieldSize + 7) / 8, sharedPoint.affineXCoord.toBigInteger())
        val keys = SMKeyGenerator.keys(k, algorithm)

        // Each side MACs the other side's ephemeral key; the last step is unchained (CLA 00),
        // which ends the sequence.
        val tPcd = keys.mac(authenticationToken(oidValue, ephPicc))
        val tPicc = generalAuthenticate(card, false, TLV.encode(0x85, tPcd), 0x86)
        // The chip's token must equal the MAC over our own ephemeral key, showing it derived the
        // same keys from the same password.
        if (!tPicc.contentEquals(keys.mac(authenticationToken(oidValue, ephPcd)))) {
            throw PaceExecutionException("Authentication token of the chip is wrong")
        }
        LOGGER.info("PACE established with {}", oid)
        return PaceResult(SMAdapter(card, keys), ephPicc.getEncoded(false))
    }

    /** GENERAL AUTHENTICATE with 7C { data }; returns the value of the expected object in the answer. */
    private fun generalAuthenticate(card: Card, chained: Boolean, data: ByteArray, expectedTag: Int): ByteArray =
        card.transceive(CommandAPDU(if (chained) 0x10 else 0x00, 0x86, 0x00, 0x00, TLV.encode(0x7C, data), 256) { r ->
            if (r.sw == 0x6300 || r.sw and 0xFFF0 == 0x63C0) throw InvalidSecretException(r.sw)
            // 6300 and 63CX were turned into InvalidSecretException just above, so check() sees
            // only other status words; the answer must be 7C wrapping the expected tag.
            val outer = TLV.parseAll(r.check().data).firstOrNull { it.tag == 0x7C }
            TLV.parseAll(outer?.value ?: ByteArray(0)).firstOrNull { it.tag == expectedTag }?.value
                ?: throw CardProcessingException("GENERAL AUTHENTICATE answer lacks %02X".format(expectedTag))
        })

    /**
     * Decoding errors and invalid or infinite points all become CardProcessingException, so a
     * malformed chip key ends PACE as "PACE failed".
     */
    private fun point(curve: X9ECParameters, encoded: ByteArray): ECPoint = try {
        curve.curve.decodePoint(encoded).normalize().also { if (it.isInfinity || !it.isValid) throw IllegalArgumentException() }
    } catch (e: IllegalArgumentException) {
        throw CardProcessingException("Chip sent an invalid point", e)
    }

    /** The input of an authentication token: 7F49 { 06 protocol OID, 86 public point of the other party }. */
    private fun authenticationToken(oidValue: ByteArray, point: ECPoint) =
        TLV.encode(0x7F49, TLV.encode(0x06, oidValue) + TLV.encode(0x86, point.getEncoded(false)))

    companion object {
        private val LOGGER = LoggerFactory.getLogger(UnchangeablePasswordPaceExecutor::class.java)
        // Short file identifier of EF.CardAccess, read through FileReader in selectProtocol.
        private const val EF_CARD_ACCESS_SFI: Byte = 0x1C
    }
}

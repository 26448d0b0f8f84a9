// Stand-in for a physical passport chip (eMRTD, ICAO Doc 9303) and a German eID card (BSI TR-03110):
// an APDU-level simulator answering SELECT, GET CHALLENGE, EXTERNAL AUTHENTICATE (BAC), PACE (generic
// mapping ECDH, password MRZ, CAN or PIN with a retry counter), secure messaging (3DES and AES),
// READ BINARY and Chip Authentication v1, with the real cryptography. Reached through the NFC tag stand-in (NfcTags).
package devices

import android.nfc.TagLostException
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.math.ec.ECPoint
import java.math.BigInteger
import java.security.SecureRandom

/**
 * @param mrz the TD3 MRZ (2 x 44 characters) whose document number, birth and expiry date make the BAC/PACE MRZ secret
 * @param lds file id -> content of the eMRTD application (EF.COM 011E, EF.SOD 011D, DGn 010n); null: no eMRTD application
 * @param paceInfos PACE protocol OID -> standardized domain parameter id, listed in EF.CardAccess
 * @param caKey static Chip Authentication key (ECDH), matching DG14
 * @param pin set for an eID card: the chip holds the eID application and takes PACE with the PIN
 * @param eid file id -> content of the eID application
 * @param cardSecurity EF.CardSecurity (MF 011D), readable after PACE
 */
class Chip(
    mrz: String?,
    private val can: String?,
    private val lds: Map<Int, ByteArray>?,
    private val paceInfos: Map<ASN1ObjectIdentifier, Int> = mapOf(PACE_ECDH_GM_AES_128 to 13),
    private val caKey: AsymmetricCipherKeyPair? = null,
    private val pin: String? = null,
    private val eid: Map<Int, ByteArray> = emptyMap(),
    private val cardSecurity: ByteArray? = null,
) {
    /** What the reader's IsoDep reports for extended length APDUs. */
    var extendedLengthSupported = pin != null
    var refuseChipAuthentication = false
    var pinRetryCounter = 3
    var pinDeactivated = false
    /** File ids the reader has read from, for checks that a file was never touched. */
    val filesRead = mutableSetOf<Int>()

    private val mrzInfo = mrz?.let { if (it.length == 88) it.substring(44, 54) + it.substring(57, 64) + it.substring(65, 72) else it }
    private val cardAccess = DERSet(paceInfos.map { (oid, id) ->
        DERSequence(arrayOf<ASN1Encodable>(oid, ASN1Integer(2), ASN1Integer(id.toLong())))
    }.toTypedArray()).encoded
    private val random = SecureRandom()
    private var present = true
    private var loseAfter = -1
    private var df = 0
    private var ef: Int? = null
    private var sm: ChipKeys? = null
    private var ssc = ByteArray(0)
    private var next: Pair<ChipKeys, ByteArray>? = null
    private var rndIC: ByteArray? = null
    private var pace: Pace? = null
    private var caOid: ASN1ObjectIdentifier? = null
    private var canDone = false

    /** The chip leaves the field after this many more APDUs (0: at the next one). */
    fun takeAwayAfter(apdus: Int) { loseAfter = apdus }

    /** Put (back) on the reader: power-up, so every session state is gone. */
    fun reset() {
        present = true; df = 0; ef = null; sm = null; next = null
        rndIC = null; pace = null; caOid = null; canDone = false
    }

    fun transceive(apdu: ByteArray): ByteArray {
        if (!present || loseAfter == 0) { present = false; loseAfter = -1; throw TagLostException("Tag was lost.") }
        if (loseAfter > 0) loseAfter--
        val c = Apdu.parse(apdu)
        val keys = sm
        val out = if (keys == null) process(c).bytes() else {
            val plain = if (c.cla and 0x0C != 0x0C) null else unwrap(keys, c)
            if (plain == null) {
                sm = null; pace = null; caOid = null
                return sw(if (c.cla and 0x0C != 0x0C) 0x6987 else 0x6988)
            }
            wrap(keys, process(plain))
        }
        next?.let { sm = it.first; ssc = it.second; next = null }
        return out
    }

    /**
     * Only these instructions are served. INTERNAL AUTHENTICATE (Active Authentication) and
     * PSO:Verify Certificate get 6D00, and every EXTERNAL AUTHENTICATE is taken as BAC, so
     * Terminal Authentication cannot run as it would on a real chip that offers it.
     */
    private fun process(c: Apdu): Resp = when (c.ins) {
        0xA4 -> select(c)
        0x84 -> Resp(ByteArray(8).also { random.nextBytes(it); rndIC = it })
        0x82 -> externalAuthenticate(c)
        0xB0, 0xB1 -> readBinary(c)
        0x22 -> manageSecurityEnvironment(c)
        0x86 -> generalAuthenticate(c)
        else -> Resp(0x6D00)
    }

    private fun select(c: Apdu): Resp {
        when (c.p1) {
            4 -> df = when {
                c.data.contentEquals(LDS1_AID) && lds != null -> 1
                c.data.contentEquals(EID_AID) && pin != null -> 2
                else -> return Resp(0x6A82)
            }
            0 -> if (c.data.isEmpty() || c.data.contentEquals(byteArrayOf(0x3F, 0))) df = 0 else return Resp(0x6A82)
            else -> {
                val fid = c.data.int()
                if (fid !in files()) return Resp(0x6A82)
                ef = fid; return Resp()
            }
        }
        ef = null
        return Resp()
    }

    private fun files(): Map<Int, ByteArray> = when (df) {
        0 -> listOfNotNull(0x011C to cardAccess, cardSecurity?.let { 0x011D to it }).toMap()
        1 -> lds!!
        else -> eid
    }

    private fun readBinary(c: Apdu): Resp {
        var fid = ef
        val offset: Int
        if (c.ins == 0xB0) {
            if (c.p1 and 0x80 != 0) fid = 0x0100 or (c.p1 and 0x1F)
            offset = if (c.p1 and 0x80 != 0) c.p2 else (c.p1 shl 8) or c.p2
        } else {
            val p = (c.p1 shl 8) or c.p2
            if (p != 0) fid = if (p <= 0x1E) 0x0100 or p else p
            offset = (parseTlvs(c.data)[0x54] ?: return Resp(0x6A80)).int()
        }
        if (fid == null) return Resp(0x6986)
        val content = files()[fid] ?: return Resp(0x6A82)
        // DG3 and DG4 are always refused here; on a real chip they open after Terminal
        // Authentication, which this simulator lacks.
        if ((df != 0 || fid == 0x011D) && sm == null || df == 1 && (fid == 0x0103 || fid == 0x0104)) return Resp(0x6982)
        if (offset > content.size) return Resp(0x6B00)
        ef = fid
        filesRead += fid
        val n = minOf(if (c.ne == 0) 256 else c.ne, content.size - offset)
        val data = content.copyOfRange(offset, offset + n)
        return Resp(if (c.ins == 0xB1) tlv(0x53, data) else data)
    }

    private fun externalAuthenticate(c: Apdu): Resp {
        val rnd = rndIC ?: return Resp(0x6985)
        rndIC = null
        val k = ChipKeys.derive(ChipKeys.sha1((mrzInfo ?: return Resp(0x6985)).toByteArray()).copyOf(16), false, 16)
        if (c.data.size != 40) return Resp(0x6700)
        val e = c.data.copyOf(32)
        if (!k.macPadded(pad(e, 8)).contentEquals(c.data.copyOfRange(32, 40))) return Resp(0x6300)
        val s = k.cbc(false, e)
        if (!s.copyOfRange(8, 16).contentEquals(rnd)) return Resp(0x6300)
        val rndIFD = s.copyOf(8)
        val kIC = ByteArray(16).also { random.nextBytes(it) }
        val eIC = k.cbc(true, rnd + rndIFD + kIC)
        val seed = ByteArray(16) { (s[16 + it].toInt() xor kIC[it].toInt()).toByte() }
        next = ChipKeys.derive(seed, false, 16) to rnd.copyOfRange(4, 8) + rndIFD.copyOfRange(4, 8)
        return Resp(eIC + k.macPadded(pad(eIC, 8)))
    }

    private fun manageSecurityEnvironment(c: Apdu): Resp {
        val t = parseTlvs(c.data)
        val p1p2 = (c.p1 shl 8) or c.p2
        if (p1p2 == 0xC1A4) {
            val oid = ASN1ObjectIdentifier.getInstance(tlv(6, t[0x80] ?: return Resp(0x6A80)))
            val paramId = t[0x84]?.int() ?: paceInfos[oid] ?: return Resp(0x6A80)
            if (oid !in paceInfos) return Resp(0x6A80)
            val curve = ECNamedCurveTable.getByName(CURVES[paramId] ?: return Resp(0x6A80))
            val ref = t[0x83]?.int() ?: return Resp(0x6A80)
            if (password(ref) == null) return Resp(0x6A88)
            pace = Pace(oid, curve, ref)
            if (ref == 3 && pinDeactivated) return Resp(0x6283)
            return if (ref == 3 && pinRetryCounter < 3) Resp(0x63C0 or pinRetryCounter) else Resp()
        }
        if (sm == null || caKey == null) return Resp(0x6982)
        if (p1p2 == 0x41A4) {
            caOid = ASN1ObjectIdentifier.getInstance(tlv(6, t[0x80] ?: return Resp(0x6A80)))
            return Resp()
        }
        if (p1p2 == 0x41A6) return chipAuthentication(t[0x91] ?: return Resp(0x6A80), 1)
        return Resp(0x6A86)
    }

    private fun password(ref: Int): ByteArray? = when (ref) {
        1 -> mrzInfo?.let { ChipKeys.sha1(it.toByteArray()) }
        2 -> can?.toByteArray()
        3 -> pin?.toByteArray()
        else -> null
    }

    private fun generalAuthenticate(c: Apdu): Resp {
        val inner = parseTlvs(parseTlvs(c.data)[0x7C] ?: return Resp(0x6A80))
        inner[0x80]?.takeIf { it.isNotEmpty() }?.let {
            val oid = caOid ?: return Resp(0x6985)
            return chipAuthentication(it, oid.id.substringAfterLast('.').toInt())
        }
        val p = pace ?: return Resp(0x6985)
        return when {
            inner.isEmpty() -> p.nonce()
            0x81 in inner -> p.map(inner[0x81]!!)
            0x83 in inner -> p.agree(inner[0x83]!!)
            0x85 in inner -> p.authenticate(inner[0x85]!!).also { pace = null }
            else -> Resp(0x6A80)
        }
    }

    /** Chip Authentication v1: ECDH with the static key; the answer still goes under the old keys. */
    private fun chipAuthentication(pcdKey: ByteArray, cipher: Int): Resp {
        if (refuseChipAuthentication || sm == null) return Resp(0x6982)
        val key = caKey ?: return Resp(0x6982)
        val point = (key.public as ECPublicKeyParameters).parameters.curve.decodePoint(pcdKey)
        val secret = point.multiply((key.private as ECPrivateKeyParameters).d).normalize().affineXCoord.encoded
        next = ChipKeys.derive(secret, cipher != 1, KEY_LENGTHS[cipher]) to ByteArray(if (cipher == 1) 8 else 16)
        caOid = null
        // Answers as Chip Authentication v1 even for an eID card, whereas a real one runs version
        // 2 after Terminal Authentication and returns a nonce and an authentication token.
        return if (cipher == 1) Resp() else Resp(byteArrayOf(0x7C, 0))
    }

    /** One PACE run (generic mapping, ECDH) after MSE:Set AT. */
    private inner class Pace(val oid: ASN1ObjectIdentifier, val curve: X9ECParameters, val ref: Int) {
        val cipher = oid.id.substringAfterLast('.').toInt()
        val aes = cipher != 1
        var s = BigInteger.ZERO
        var skMap = BigInteger.ZERO
        var g: ECPoint = curve.g
        var pk: ECPoint = curve.g
        var pkPcd: ECPoint = curve.g
        var keys: ChipKeys? = null

        fun nonce(): Resp {
            if (ref == 3 && (pinRetryCounter == 0 || pinDeactivated)) return Resp(0x6983)
            if (ref == 3 && pinRetryCounter == 1 && !canDone) return Resp(0x6985)
            val piKey = ChipKeys.kdf(password(ref)!!, 3, KEY_LENGTHS[cipher])
            val nonce = ByteArray(if (aes) 16 else 8).also { random.nextBytes(it) }
            s = BigInteger(1, nonce)
            return Resp(tlv(0x7C, tlv(0x80, ChipKeys(aes, piKey, piKey).cbc(true, nonce))))
        }

        fun map(pcd: ByteArray): Resp {
            skMap = secret()
            g = curve.g.multiply(s).add(curve.curve.decodePoint(pcd).multiply(skMap)).normalize()
            return Resp(tlv(0x7C, tlv(0x82, curve.g.multiply(skMap).getEncoded(false))))
        }

        fun agree(pcd: ByteArray): Resp {
            val sk = secret()
            pk = g.multiply(sk).normalize()
            pkPcd = curve.curve.decodePoint(pcd)
            val k = pkPcd.multiply(sk).normalize().affineXCoord.encoded
            keys = ChipKeys.derive(k, aes, KEY_LENGTHS[cipher])
            return Resp(tlv(0x7C, tlv(0x84, pk.getEncoded(false))))
        }

        fun authenticate(token: ByteArray): Resp {
            val k = keys ?: return Resp(0x6985)
            if (!k.token(tlv(0x7F49, oid.encoded, tlv(0x86, pk.getEncoded(false)))).contentEquals(token)) {
                if (ref != 3) return Resp(0x6300)
                if (pinRetryCounter > 0) pinRetryCounter--
                return Resp(0x63C0 or pinRetryCounter)
            }
            if (ref == 3) pinRetryCounter = 3
            if (ref == 2) canDone = true
            next = k to ByteArray(k.block)
            return Resp(tlv(0x7C, tlv(0x86, k.token(tlv(0x7F49, oid.encoded, tlv(0x86, pkPcd.getEncoded(false)))))))
        }

        private fun secret() = BigInteger(curve.n.bitLength() + 64, random).mod(curve.n.subtract(BigInteger.ONE)).add(BigInteger.ONE)
    }

    private fun unwrap(k: ChipKeys, c: Apdu): Apdu? {
        val d = c.data
        if (d.size < 10 || d[d.size - 10] != 0x8E.toByte() || d[d.size - 9].toInt() != 8) return null
        increment()
        val body = d.copyOf(d.size - 10)
        if (!k.macPadded(pad(ssc + pad(byteArrayOf(c.cla.toByte(), c.ins.toByte(), c.p1.toByte(), c.p2.toByte()), k.block) + body, k.block))
                .contentEquals(d.copyOfRange(d.size - 8, d.size))) return null
        val t = parseTlvs(body)
        val data = t[0x87]?.let { unpad(k.cbc(false, it.copyOfRange(1, it.size), k.iv(ssc))) }
            ?: t[0x85]?.let { unpad(k.cbc(false, it, k.iv(ssc))) } ?: ByteArray(0)
        val le = t[0x97]?.let { b -> b.int().let { if (it == 0) (if (b.size == 1) 256 else 65536) else it } } ?: 0
        return Apdu(c.cla, c.ins, c.p1, c.p2, data, le)
    }

    private fun wrap(k: ChipKeys, r: Resp): ByteArray {
        increment()
        val do87 = if (r.data.isEmpty()) ByteArray(0) else tlv(0x87, byteArrayOf(1) + k.cbc(true, pad(r.data, k.block), k.iv(ssc)))
        val do99 = tlv(0x99, sw(r.sw))
        return do87 + do99 + tlv(0x8E, k.macPadded(pad(ssc + do87 + do99, k.block))) + sw(0x9000)
    }

    private fun increment() {
        for (i in ssc.indices.reversed()) if (++ssc[i] != 0.toByte()) return
    }

    private class Resp(val data: ByteArray = ByteArray(0), val sw: Int = 0x9000) {
        constructor(sw: Int) : this(ByteArray(0), sw)
        fun bytes() = data + sw(sw)
    }

    private class Apdu(val cla: Int, val ins: Int, val p1: Int, val p2: Int, val data: ByteArray, val ne: Int) {
        companion object {
            fun parse(b: ByteArray): Apdu {
                fun u(i: Int) = b[i].toInt() and 0xFF
                var data = ByteArray(0)
                var ne = 0
                if (b.size == 5) ne = if (u(4) == 0) 256 else u(4)
                else if (b.size > 5 && u(4) != 0) {
                    data = b.copyOfRange(5, 5 + u(4))
                    if (b.size > 5 + u(4)) ne = if (u(5 + u(4)) == 0) 256 else u(5 + u(4))
                } else if (b.size > 6) {
                    val lc = (u(5) shl 8) or u(6)
                    if (b.size == 7) ne = if (lc == 0) 65536 else lc
                    else {
                        data = b.copyOfRange(7, 7 + lc)
                        if (b.size > 7 + lc) ne = ((u(7 + lc) shl 8) or u(8 + lc)).let { if (it == 0) 65536 else it }
                    }
                }
                return Apdu(u(0), u(1), u(2), u(3), data, ne)
            }
        }
    }

    companion object {
        val PACE_ECDH_GM_AES_128 = ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.4.2.2")
        val LDS1_AID = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)
        val EID_AID = byteArrayOf(0xE8.toByte(), 7, 4, 0, 0x7F, 0, 7, 3, 2)
        private val KEY_LENGTHS = intArrayOf(0, 16, 16, 24, 32)
        /** Standardized domain parameter ids (ICAO 9303-11 / TR-03110-3). */
        val CURVES = mapOf(
            8 to "secp192r1", 9 to "brainpoolP192r1", 10 to "secp224r1", 11 to "brainpoolP224r1",
            12 to "secp256r1", 13 to "brainpoolP256r1", 14 to "brainpoolP320r1", 15 to "secp384r1",
            16 to "brainpoolP384r1", 17 to "brainpoolP512r1", 18 to "secp521r1",
        )

        private fun sw(sw: Int) = byteArrayOf((sw shr 8).toByte(), sw.toByte())
        private fun ByteArray.int() = fold(0) { a, b -> (a shl 8) or (b.toInt() and 0xFF) }
    }
}

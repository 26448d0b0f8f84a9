// Stand-in for passport personalisation (ICAO Doc 9303-10): builds the LDS1 files a passport chip holds
// (EF.COM, DG1 with the MRZ, DG2 with a JPEG face made at run time, DG3, DG11, DG14, EF.SOD signed by a
// document signer) and puts them on a chip stand-in.
package devices

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.eac.EACObjectIdentifiers
import org.bouncycastle.asn1.icao.DataGroupHash
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers
import org.bouncycastle.asn1.icao.LDSSecurityObject
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECNamedDomainParameters
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.imageio.ImageIO

/**
 * @param chipAuthentication the CA protocol DG14 names (id-CA-ECDH-3DES .1 or -AES-128 .2 ...); null: no DG14
 * @param efComExtra a data group number EF.COM lists that has neither a file nor a hash in EF.SOD
 * @param tamperedGroup a data group number whose file is changed after EF.SOD was signed
 */
class Passport(
    val mrz: String = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10",
    val can: String = "123456",
    private val signer: DocumentSigner = IssuingState().documentSigner(),
    private val chipAuthentication: ASN1ObjectIdentifier? = CA_ECDH_AES_128,
    private val efComExtra: Int? = null,
    private val tamperedGroup: Int? = null,
    private val paceInfos: Map<ASN1ObjectIdentifier, Int> = mapOf(Chip.PACE_ECDH_GM_AES_128 to 13),
) {
    val face: ByteArray = jpeg()

    fun chip(): Chip {
        val curve = ECNamedCurveTable.getOID("brainpoolP256r1")
        // Each chip() call makes a new chip authentication key, so two chips from one Passport
        // carry different DG14 keys.
        val caKey = ECKeyPairGenerator().apply {
            init(ECKeyGenerationParameters(ECNamedDomainParameters(curve, ECNamedCurveTable.getByOID(curve)), SecureRandom()))
        }.generateKeyPair()
        val groups = sortedMapOf(
            1 to tlv(0x61, tlv(0x5F1F, mrz.toByteArray())),
            2 to tlv(0x75, tlv(0x7F61, tlv(0x02, byteArrayOf(1)), tlv(0x7F60,
                tlv(0xA1, tlv(0x80, byteArrayOf(1, 1)), tlv(0x81, byteArrayOf(2)), tlv(0x87, byteArrayOf(1, 1)), tlv(0x88, byteArrayOf(0, 8))),
                tlv(0x5F2E, facialRecord())))),
            3 to tlv(0x63, tlv(0x7F61, tlv(0x02, byteArrayOf(0)))),
            11 to tlv(0x6B, tlv(0x5C, byteArrayOf(0x5F, 0x2B)), tlv(0x5F2B, "19740812".toByteArray())),
        )
        chipAuthentication?.let {
            groups[14] = tlv(0x6E, DERSet(arrayOf<ASN1Encodable>(
                DERSequence(arrayOf<ASN1Encodable>(it, ASN1Integer(1))),
                DERSequence(arrayOf<ASN1Encodable>(EACObjectIdentifiers.id_PK_ECDH, SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(caKey.public))),
            )).encoded)
        }
        val sha256 = MessageDigest.getInstance("SHA-256")
        val security = LDSSecurityObject(AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
            groups.map { (n, file) -> DataGroupHash(n, DEROctetString(sha256.digest(file))) }.toTypedArray())
        val tags = groups.keys.map { TAGS[it].toByte() } + listOfNotNull(efComExtra?.let { TAGS[it].toByte() })
        val files = groups.mapKeys { 0x0100 + it.key }.toMutableMap()
        // The change comes after the hashes for EF.SOD were taken: the last byte goes up by one
        // (0xFF wraps to 0x00), so that group's SHA-256 no longer matches its entry in EF.SOD.
        tamperedGroup?.let { n -> files[0x0100 + n] = files[0x0100 + n]!!.copyOf().also { it[it.size - 1]++ } }
        files[0x011E] = tlv(0x60, tlv(0x5F01, "0107".toByteArray()), tlv(0x5F36, "040000".toByteArray()), tlv(0x5C, tags.toByteArray()))
        files[0x011D] = tlv(0x77, signer.sign(ICAOObjectIdentifiers.id_icao_ldsSecurityObject, security.encoded))
        return Chip(mrz, can, files, paceInfos, caKey.takeIf { chipAuthentication != null })
    }

    /** ISO/IEC 19794-5 facial record: general header, facial information, image information, JPEG. */
    private fun facialRecord(): ByteArray = ByteBuffer.allocate(46 + face.size)
        .putInt(0x46414300).putInt(0x30313000).putInt(46 + face.size).putShort(1)
        .putInt(32 + face.size).putShort(0).put(ByteArray(14))
        .put(byteArrayOf(1, 0)).putShort(48).putShort(64).put(byteArrayOf(1, 2)).putShort(0).putShort(0)
        .put(face).array()

    private fun jpeg(): ByteArray {
        // The face is a drawn 48x64 oval on a graded background, not a photograph.
        val image = BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 48) for (y in 0 until 64) {
            val inFace = (x - 24) * (x - 24) * 4 + (y - 30) * (y - 30) * 2 < 1600
            image.setRGB(x, y, if (inFace) 0xE0B090 else 0x4060A0 + y)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    companion object {
        val CA_ECDH_3DES: ASN1ObjectIdentifier = EACObjectIdentifiers.id_CA_ECDH_3DES_CBC_CBC
        val CA_ECDH_AES_128: ASN1ObjectIdentifier = EACObjectIdentifiers.id_CA_ECDH.branch("2")
        private val TAGS = intArrayOf(0, 0x61, 0x75, 0x63, 0x76, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x70)
    }
}

// Stand-in for an issuing state's passport PKI (ICAO Doc 9303-12): its CSCA, document signers carrying the
// extensions 9303-12 asks for, the CSCA master list and the CRL, made with BouncyCastle.
package devices

import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERGeneralizedTime
import org.bouncycastle.asn1.DERPrintableString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.icao.CscaMasterList
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.asn1.x509.DistributionPoint
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date

/** A document signer: the key that signs EF.SOD and its certificate from the CSCA. */
class DocumentSigner(val key: PrivateKey, val certificate: X509Certificate) {
    /** CMS SignedData over content of the given type, with this signer's certificate inside. */
    fun sign(type: ASN1ObjectIdentifier, content: ByteArray) = signCms(key, certificate, type, content)
}

class IssuingState(private val country: String = "UT") {
    private val cscaKey = ecKeyPair()
    private val cscaName = X500Name("C=$country,O=Passport Office,CN=CSCA $country")
    private val ext = JcaX509ExtensionUtils()
    private val revoked = mutableListOf<BigInteger>()
    private var serial = 1L
    val csca: X509Certificate = certificate(
        JcaX509v3CertificateBuilder(cscaName, BigInteger.valueOf(serial++), from, until, cscaName, cscaKey.public)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(0))
            .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
            .addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(cscaKey.public)),
        cscaKey.private,
    )

    /** @param number the certificate's serial number (the "document signer number") */
    fun documentSigner(number: Long = serial++): DocumentSigner {
        val key = ecKeyPair()
        val locality = GeneralNames(GeneralName(X500Name("L=Capital")))
        // Every document signer gets the same fixed locality L=Capital, CRL distribution point URI
        // and trailing extension, whatever the country; only its subject name, serial number and
        // key vary.
        val builder = JcaX509v3CertificateBuilder(csca, BigInteger.valueOf(number), from, until,
            X500Name("C=$country,O=Passport Office,CN=Document Signer $number"), key.public)
            .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature))
            .addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(csca))
            .addExtension(Extension.privateKeyUsagePeriod, false,
                DERSequence(arrayOf<ASN1Encodable>(DERTaggedObject(false, 0, DERGeneralizedTime(from)), DERTaggedObject(false, 1, DERGeneralizedTime(until)))))
            .addExtension(Extension.subjectAlternativeName, false, locality)
            .addExtension(Extension.issuerAlternativeName, false, locality)
            .addExtension(Extension.cRLDistributionPoints, false, CRLDistPoint(arrayOf(DistributionPoint(
                DistributionPointName(GeneralNames(GeneralName(GeneralName.uniformResourceIdentifier, "http://pki.example/csca.crl"))), null, null))))
            .addExtension(ASN1ObjectIdentifier("2.23.136.1.1.6.2"), false,
                DERSequence(arrayOf(ASN1Integer(0), DERSet(DERPrintableString("P")))))
        return DocumentSigner(key.private, certificate(builder, cscaKey.private))
    }

    fun revoke(signer: DocumentSigner) { revoked += signer.certificate.serialNumber }

    /** The CSCA master list as CMS SignedData (what Utils.retrieveMasterListFromStream reads). */
    fun masterList(vararg cscas: X509Certificate = arrayOf(csca)): ByteArray =
        signCms(cscaKey.private, csca, ICAOObjectIdentifiers.id_icao_cscaMasterList,
            CscaMasterList(cscas.map { Certificate.getInstance(it.encoded) }.toTypedArray()).encoded)

    /** The CSCA's CRL listing the revoked document signers (DER). */
    fun crl(): ByteArray {
        val builder = X509v2CRLBuilder(cscaName, from).setNextUpdate(until)
        // Each revoked serial is listed with reason keyCompromise and the window start as its
        // revocation date, not the time revoke was called.
        revoked.forEach { builder.addCRLEntry(it, from, CRLReason.keyCompromise) }
        return builder.build(JcaContentSignerBuilder(ALGORITHM).setProvider(BC).build(cscaKey.private)).encoded
    }

    private fun certificate(builder: X509v3CertificateBuilder, signer: PrivateKey) =
        JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(JcaContentSignerBuilder(ALGORITHM).setProvider(BC).build(signer)))

    companion object {
        private const val ALGORITHM = "SHA256withECDSA"
        // The CSCA, every document signer, the private key usage period and the CRL all share this
        // one window, from a day before to 365 days after the companion is initialised, unlike a
        // real PKI where a CSCA outlives its document signers.
        private val from = Date(System.currentTimeMillis() - 86_400_000L)
        private val until = Date(System.currentTimeMillis() + 365 * 86_400_000L)

        private fun ecKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC", BC).apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    }
}

private val BC = BouncyCastleProvider()

internal fun signCms(key: PrivateKey, certificate: X509Certificate, type: ASN1ObjectIdentifier, content: ByteArray): ByteArray {
    val generator = CMSSignedDataGenerator()
    generator.addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
        .build(JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(key), certificate))
    generator.addCertificate(JcaX509CertificateHolder(certificate))
    return generator.generate(CMSProcessableByteArray(type, content), true).toASN1Structure().getEncoded(ASN1Encoding.DER)
}

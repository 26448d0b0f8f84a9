/*
 * Runs passive authentication on a document security object held in a context. process() first
 * validates the document signer certificate, then checks the CMS signature over the security
 * object, then hashes each data group and compares the hash with the security object. Path
 * validation finds a trust anchor in the CSCA master list by hashing each CSCA public key and
 * comparing it with the signer certificate's authority key identifier. It then runs a PKIX review
 * with revocation turned off, checks the context's revocation list, and inspects every required or
 * forbidden extension of the signer certificate. Any failed check throws; a normal return means
 * every stage passed.
 */
package de.zalvenex.emrtd.pa

import de.zalvenex.emrtd.asn1.EFSod
import de.zalvenex.emrtd.exception.PassiveAuthenticationProcessException
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1PrintableString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1Set
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers
import org.bouncycastle.asn1.x500.RDN
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier
import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.CertificatePolicies
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.pkix.jcajce.PKIXCertPathReviewer
import org.bouncycastle.util.Selector

import java.io.IOException
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Keeps no state besides the context, and every stage reads its inputs from that context; the
 * companion's create() does the same as calling this constructor.
 */
class PassiveAuthenticationProcess(private val ctx: PassiveAuthenticationProcessContext) {

    /**
     * Execute the Passive Authentication Process.
     *
     * @throws PassiveAuthenticationProcessException if no signature verified or no hash matched
     */
    fun process() {
        // Read once, so path validation, signature check and hash check all work on the same
        // security object.
        val sod = ctx.efSod

        LOGGER.info("Perform path validation")
        // Runs first and throws on failure, so the signature is only checked once the signer
        // certificate has been tied to a CSCA, is not revoked and has acceptable extensions; an
        // IOException from the extension checks also passes through here unwrapped.
        performCertificationPathValidationProcedure(sod)

        LOGGER.info("Verify signature of Document Security Object with verified Document Signer Public Key")
        // One builder with its own BouncyCastle provider instance serves every signer and matching
        // certificate below.
        val verifyBuilder = JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastleProvider())
        var signatureVerified = false
        // Each signer is checked against every certificate in the SignedData store that its
        // identifier selects. A single failed verification aborts, and the flag is set by each
        // successful one; e.g. two signers, one selecting no certificate and one verifying, end
        // with the flag true.
        for (signer in sod.signedData.signerInfos.signers) {
            // The signer identifier is used as the selector for the certificate store, and the
            // cast lets getMatches accept it.
            @Suppress("UNCHECKED_CAST")
            for (matchHolder in sod.signedData.certificates.getMatches(signer.sid as Selector<X509CertificateHolder>)) {
                val verifier = verifyBuilder.build(CryptoUtils.toX509Certificate(matchHolder))
                if (!signer.verify(verifier)) {
                    throw PassiveAuthenticationProcessException("Could not verify signature of Document Security Object")
                }
                signatureVerified = true
            }
        }
        // Reached when no signer selected any certificate, so no verification ran at all, even
        // though none returned false.
        if (!signatureVerified) {
            throw PassiveAuthenticationProcessException("Could not verify signature of Document Security Object")
        }

        LOGGER.info("Check Data Group hashes")
        // One digest, named by the security object, serves every data group.
        val digest = CryptoUtils.getDigestForAlgorithmName(sod.getDGHashAlgorithmIdentifier())
        // The result of verifyContainsDataGroupHash is not inspected, so only an exception from it
        // or from hashing stops the run; any such exception is rewrapped with the original as
        // cause.
        try {
            for (dg in ctx.dataGroups) {
                val dgNumber = dg.identifier.dgNumber
                val hash = CryptoUtils.hashData(digest, dg.source)
                sod.verifyContainsDataGroupHash(dgNumber, hash)
            }
        } catch (e: Exception) {
            throw PassiveAuthenticationProcessException("Error during verification of datagroup hashes", e)
        }
    }

    private fun performCertificationPathValidationProcedure(sod: EFSod)
    {
        // Every master list entry becomes a holder, so its public key bytes can be hashed and it
        // can later be turned into a trust anchor.
        val cscaList = ctx.cscaMasterList.certStructs.map {
            X509CertificateHolder(it)
        }

        // find certificate by key identifier
        val identifierBytes = sod.documentSignerCertificate.extensions.checkAuthorityKeyIdentifierAndRetrieveKeyIdentifier()

        // A CSCA matches when the hash of its raw public key bits equals the authority key
        // identifier byte for byte.
        val matchingCSCAs =  cscaList.filter { certHolder -> CryptoUtils.hashPublicKey(certHolder.subjectPublicKeyInfo.publicKeyData.octets).contentEquals(identifierBytes) }

        if (matchingCSCAs.isEmpty()) {
            throw PassiveAuthenticationProcessException("Path Validation Procedure: No Trust Anchor found")
        }
        // more than one CSCA may match; the first one is used
        val csca = matchingCSCAs.first()

        val subjectCert = CryptoUtils.toX509Certificate(sod.documentSignerCertificate)

        val factory = CertificateFactory()
        // The path holds only the signer certificate; the CSCA is not part of it and is supplied
        // as the single trust anchor instead.
        val certPath = factory.engineGenerateCertPath(listOf(subjectCert))
        val certPathReviewer = PKIXCertPathReviewer()
        val issuerCert = CryptoUtils.toX509Certificate(csca)
        // The trust anchor carries no name constraints (null).
        val pkixParams = PKIXParameters(setOf(TrustAnchor(issuerCert, null)))
        // PKIX revocation checking is off because revocation is checked just below against the
        // context's own revocation list.
        pkixParams.isRevocationEnabled = false

        certPathReviewer.init(certPath, pkixParams)
        if(!certPathReviewer.isValidCertPath){
            throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed")
        }

        // check if document signer certificate is revoked
        if (ctx.certificateRevocationList.isRevoked(subjectCert)) {
            throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: DocumentSignerCertificate is revoked!")
        }

        // Runs only after the path is valid and the certificate is not revoked.
        recognizeAndProcessExtensions(sod.documentSignerCertificate)
    }

    /**
     * Throws IOException rather than the process exception, and nothing in this class catches it.
     */
    private fun Extensions.checkAuthorityKeyIdentifierAndRetrieveKeyIdentifier(): ByteArray {
        val authorityKeyIdentifier = AuthorityKeyIdentifier.fromExtensions(this)

        if (authorityKeyIdentifier == null) {
            throw IOException("Missing mandatory non-critical extension AuthorityKeyIdentifier in Document Signer Certificate")
        }

        // An empty identifier could never equal a key hash, so it is rejected here with its own
        // message instead of later as "No Trust Anchor found".
        if (authorityKeyIdentifier.keyIdentifier.isEmpty()) {
            throw IOException("Non-critical extension AuthorityKeyIdentifier does not contain mandatory keyIdentifier")
        }

        return authorityKeyIdentifier.keyIdentifier
    }

    /**
     * Checks run in a fixed order and the first failure throws; earlier checks guarantee the
     * presence that later parsing relies on, e.g. the mandatory set check lets the alternative
     * names, key usage period and CRL points be parsed without null checks.
     */
    private fun recognizeAndProcessExtensions(cert: X509CertificateHolder) {
        val extensions = cert.extensions

        // Relies on the JCA certificate reporting a critical extension that its implementation
        // does not handle.
        if (CryptoUtils.toX509Certificate(cert).hasUnsupportedCriticalExtension()){
            throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Unsupported critical extension detected in Document Signer Certificate")
        }

        // checks on a few critical extensions
        val criticalOids: Array<ASN1ObjectIdentifier> = arrayOf(Extension.keyUsage)
        // An exact array comparison, so keyUsage must be the one and only critical extension;
        // keyUsage plus a critical basicConstraints fails here.
        if (!(extensions.criticalExtensionOIDs contentEquals criticalOids)){
            throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Missing mandatory critical extension key usage while processing Document Signer Certificate")
        }
        // Present for sure, since the check above demanded it as a critical extension.
        val extensionKeyUsage = KeyUsage.fromExtensions(extensions)

        // check keyUsage to contain digital signature
        if (!extensionKeyUsage.hasUsages(KeyUsage.digitalSignature)) {
            throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Critical Extension KeyUsage not valid")
        }

        //check to not contain non-critical extensions
        for (extension in mustNotBePresentNonCriticalExtensionOIDs) {
            // Only non-critical OIDs are searched, because any forbidden extension marked critical
            // already failed the exact critical set check.
            for (extensionOid in extensions.nonCriticalExtensionOIDs) {
                if (extensionOid == extension) {
                    throw IOException("At least one non-critical extensions which must not be present is present in Document Signer Certificate!")
                }
            }
        }

        // check to contain mandatory non critical extensions
        if (!(extensions.nonCriticalExtensionOIDs.toSet().containsAll(mandatoryNonCriticalExtensionOIDs.toSet()))) {
            // The comparison is done as sets, so order and extra allowed extensions do not matter;
            // a mandatory extension marked critical is missing from this set and fails here too.
            throw IOException("Missing mandatory non-critical extensions in Document Signer Certificate")
        }

        val privateKeyUsagePeriod = PrivateKeyUsagePeriod.getInstance(extensions.getExtensionParsedValue(Extension.privateKeyUsagePeriod))
        // At least one bound must be present; neither date is compared with the current time or
        // the signing time here.
        if (privateKeyUsagePeriod.notAfter == null && privateKeyUsagePeriod.notBefore == null) {
            throw IOException("Invalid PrivateKeyUsagePeriod non-critical extension in Document Signer Certificate!")
        }

        // check extended subject alternative name
        val extendedSubjectAlternativeNames = GeneralNames.getInstance(extensions.getExtensionParsedValue(Extension.subjectAlternativeName))
        // Only produces a warning; the directoryName below is what is enforced.
        var hasGeneralName = false
        for (generalName in extendedSubjectAlternativeNames.names) {
            if (generalName.tagNo == GeneralName.rfc822Name || generalName.tagNo == GeneralName.dNSName || generalName.tagNo == GeneralName.uniformResourceIdentifier) {
                hasGeneralName = true
                break
            }
        }
        if (!hasGeneralName) {
            LOGGER.warn("Non-critical extension SubjectAlternativeName does contain neither rfc822Name, dnsName nor uniformResourceIdentifier")
        }
        val directoryName = extendedSubjectAlternativeNames.names.firstOrNull { it.tagNo == GeneralName.directoryName }
        if (directoryName == null) {
            throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Non-critical extension SubjectAlternativeName does not include mandatory directoryName")
        }
        // A directoryName general name carries an X500Name, so this cast matches the tag chosen
        // above.
        val subjectName = directoryName.name as X500Name
        val attributes = subjectName.attributeTypes

        // Passes when the name has one or two attribute types and at least one of them is
        // localityName or stateOrProvinceName; e.g. country plus locality passes, country alone
        // fails, and country, organization plus locality fails on size.
        if (!((attributes.size == 1 || attributes.size == 2) &&
                (attributes.contains(X509ObjectIdentifiers.localityName) ||
                attributes.contains(X509ObjectIdentifiers.stateOrProvinceName) ||
                subjectName.attributeTypes.contentEquals(arrayOf(X509ObjectIdentifiers.localityName, X509ObjectIdentifiers.stateOrProvinceName))))) {
            throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Non-critical extension SubjectAlternativeNames invalid, contains prohibited attributes in directoy name")
        }

        // check extended issuer alternative name
        val extendedIssuerAlternativeNames = GeneralNames.getInstance(extensions.getExtensionParsedValue(Extension.issuerAlternativeName))
        // The same flag is reused, so it must be reset before the issuer names are scanned.
        hasGeneralName = false
        for (generalName in extendedIssuerAlternativeNames.names) {
            if (generalName.tagNo == GeneralName.rfc822Name || generalName.tagNo == GeneralName.dNSName || generalName.tagNo == GeneralName.uniformResourceIdentifier) {
                hasGeneralName = true
                break
            }
        }
        if (!hasGeneralName) {
            LOGGER.warn("Non-critical extension IssuerAlternativeName does contain neither rfc822Name, dnsName nor uniformResourceIdentifier")
        }
        val issuerDirectoryName = extendedIssuerAlternativeNames.names.firstOrNull { it.tagNo == GeneralName.directoryName }
        if (issuerDirectoryName == null) {
            throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Non-critical extension IssuerAlternativeName does not include mandatory directoryName")
        }
        val issuerName = issuerDirectoryName.name as X500Name
        val issuerAttributes = issuerName.attributeTypes

        // Same rule as for the subject name: one or two attribute types, at least one of them
        // locality or state.
        if (!((issuerAttributes.size == 1 || issuerAttributes.size == 2) &&
                (issuerAttributes.contains(X509ObjectIdentifiers.localityName) ||
                issuerAttributes.contains(X509ObjectIdentifiers.stateOrProvinceName) ||
                issuerName.attributeTypes.contentEquals(arrayOf(X509ObjectIdentifiers.localityName, X509ObjectIdentifiers.stateOrProvinceName))))) {
            throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Non-critical extension IssuerAlternativeNames invalid, contains prohibited attributes in directoy name")
        }

        // check CRL Distribution Point
        // read out CRLDistributionPoint and check that in every distributionPoint reasons and crlIssuer is not present!
        val crlDistributionPoints = CRLDistPoint.fromExtensions(extensions)
        // The extension is in the mandatory set, so the parsed value is present here; any point
        // that limits its reasons or names a CRL issuer is rejected.
        for (distPoint in crlDistributionPoints.distributionPoints) {
            if (distPoint.reasons != null || distPoint.crlIssuer != null) {
                throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Non-critical extension CRLDistributionPoint invalid")
            }
        }
        // Check the distinguished name(s) (or URI(s)) given in the distributionPoint of each distribution point for CRL.
        for (distPoint in crlDistributionPoints.distributionPoints) {
            // Type 0 is a full name given as GeneralNames, type 1 is a name relative to the CRL
            // issuer given as an RDN; other values fall through unchecked.
            when(distPoint.distributionPoint.type) {
                0 -> {
                    // Each name's string form must begin with ldap or http, so an https URI passes
                    // the http test and a name starting with ftp throws.
                    val generalNames = GeneralNames.getInstance(distPoint.distributionPoint.name)
                    for (generalName in generalNames.names) {
                        if ((generalName.name.toString().startsWith("ldap")) || (generalName.name.toString().startsWith("http")) || (generalName.name.toString().startsWith("https")))
                            continue
                        else throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Non-critical extension CRLDistributionPoint invalid, wrong scheme")
                    }
                }
                1 -> {
                    // The same prefix rule, applied to each attribute value of the relative name.
                    val rDN = RDN.getInstance(distPoint.distributionPoint.name)
                    for (type in rDN.typesAndValues) {
                        if ((type.value.toString().startsWith("ldap")) || (type.value.toString().startsWith("http")) || (type.value.toString().startsWith("https")))
                            continue
                        else throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Non-critical extension CRLDistributionPoint invalid, wrong scheme")
                    }
                }
            }
        }

        // check for DocumentTypeList extension
        val sequence = ASN1Sequence.getInstance(extensions.getExtensionParsedValue(documentTypeListExtensionOID))
        // The first element must be the integer 0; intValueExact also throws when the value does
        // not fit in an Int.
        val versionNumber = ASN1Integer.getInstance(sequence.getObjectAt(0))
        if (versionNumber.intValueExact() != 0) {
            throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Non-critical extension DocumentType invalid, wrong version")
        }
        // The second element is a set of printable strings, and the certificate passes only if one
        // of them equals DOC_TYPE_PASSPORT.
        val passportTypeListed = ASN1Set.getInstance(sequence.getObjectAt(1)).any {
            val printableString = ASN1PrintableString.getInstance(it)
            printableString.string == DOC_TYPE_PASSPORT
        }
        if (!passportTypeListed) {
            throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Non-critical extension DocumentType does not include passport: Document Signer was not allowed to produce passports!")
        }

        // optional extensions may not be invalid if present
        val subjectKeyIdentifier = SubjectKeyIdentifier.fromExtensions(extensions)
        // Optional extensions pass when absent; when present, an empty key identifier is rejected.
        if (subjectKeyIdentifier != null ) {
            if (subjectKeyIdentifier.keyIdentifier.isEmpty()) {
                throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Optional non-critical extension SubjectKeyIdentifier invalid")
            }
        }
        val certificatePolicies = CertificatePolicies.fromExtensions(extensions)
        if (certificatePolicies != null) {
            // A present policies extension needs at least one policy entry, and each entry needs a
            // policy identifier.
            if(certificatePolicies.policyInformation == null || certificatePolicies.policyInformation.size == 0){
                throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Optional non-critical extension CertificatePolicies invalid, does not contain policyInformation")
            }
            for (policyInformation in certificatePolicies.policyInformation) {
                if (policyInformation.policyIdentifier == null) {
                    throw PassiveAuthenticationProcessException("Certification Path Validation Procedure failed: Optional non-critical extension CertificatePolicies invalid, does no contain policyIdentifier")
                }
            }

        }
    }

    companion object {
        /**
         * Compared with the entries of the document type list extension.
         */
        private const val DOC_TYPE_PASSPORT = "P"

        private val LOGGER: Logger = LoggerFactory.getLogger(PassiveAuthenticationProcess::class.java)

        /**
         * Forbidden extensions: any of these among the signer certificate's non-critical
         * extensions throws IOException.
         */
        private val mustNotBePresentNonCriticalExtensionOIDs = arrayOf(
            Extension.policyMappings,
            Extension.subjectDirectoryAttributes,
            Extension.basicConstraints,
            Extension.nameConstraints,
            Extension.policyConstraints,
            Extension.extendedKeyUsage,
            Extension.inhibitAnyPolicy,
            Extension.freshestCRL,
            ICAOObjectIdentifiers.id_icao_extensions_namechangekeyrollover,
            MiscObjectIdentifiers.netscapeCertType
        )

        /**
         * Interned so equal OIDs share one instance; it is both required through the mandatory
         * list and parsed as the document type list.
         */
        private val documentTypeListExtensionOID = ASN1ObjectIdentifier("2.23.136.1.1.6.2").intern()

        /**
         * All of these must appear among the non-critical extensions; authorityKeyIdentifier is
         * also read earlier, during trust anchor lookup.
         */
        private val mandatoryNonCriticalExtensionOIDs = arrayOf(
            Extension.authorityKeyIdentifier,
            Extension.privateKeyUsagePeriod,
            Extension.subjectAlternativeName,
            Extension.issuerAlternativeName,
            Extension.cRLDistributionPoints,
            documentTypeListExtensionOID
        )

        /**
         * Only wraps the constructor; no shared state or caching is involved.
         */
        fun create(context: PassiveAuthenticationProcessContext): PassiveAuthenticationProcess {
            return PassiveAuthenticationProcess(context)
        }
    }
}

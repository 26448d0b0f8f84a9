/*
 * Wraps a parsed EF.SOD. getInstance reads one tagged CMS ContentInfo from the stream and requires
 * its signed content to be an ICAO LDS security object. It takes the first certificate in the
 * store as the document signer. The hash methods then look up data group numbers in that security
 * object's hash list, and getDGHashAlgorithmIdentifier gives the digest algorithm those hashes
 * use.
 */
package de.zalvenex.emrtd.asn1

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers
import org.bouncycastle.asn1.icao.LDSSecurityObject
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.util.CollectionStore
import java.io.IOException
import java.util.Arrays
import org.slf4j.Logger
import org.slf4j.LoggerFactory

data class EFSod(
	private val source: ByteArray,
	private val ldsSecurityObject: LDSSecurityObject,
	val signedData: CMSSignedData,
	val documentSignerCertificate: X509CertificateHolder,
) {

	fun getASN1Encoded(): ByteArray {
		return source
	}

	@Throws(IOException::class)
	fun verifyContainsDataGroupHash(dgNumber: Int, dgHash: ByteArray) {
		for (hash in ldsSecurityObject.datagroupHash) {
			if (hash.dataGroupNumber == dgNumber && Arrays.equals(hash.dataGroupHashValue.octets, dgHash)) {
				return
			}
		}
		throw IOException("EF.SOD does not contain hash for DataGroup $dgNumber")
	}

	fun getHashForDataGroup(dg: Int): ByteArray? {
		// Gives the hash of the first entry listed under that number, or null when no entry has
		// it.
		val dgHash = ldsSecurityObject.datagroupHash.find { it.dataGroupNumber == dg }
		return dgHash?.dataGroupHashValue?.octets
	}

	fun getDGHashAlgorithmIdentifier(): AlgorithmIdentifier {
		return ldsSecurityObject.digestAlgorithmIdentifier
	}

	companion object {
		val LOGGER: Logger = LoggerFactory.getLogger(EFSod::class.java)

		@Throws(IOException::class)
		fun getInstance(inputStream: ASN1InputStream): EFSod {
			val contentInfoObject = inputStream.readObject()
			// The stream's first object is expected to be a tagged object whose base object is the
			// ContentInfo.
			val taggedObject = ASN1TaggedObject.getInstance(contentInfoObject)
			val contentInfo = ContentInfo.getInstance(taggedObject.baseObject)
			val sodContent = CMSSignedData(contentInfo)

			if (ICAOObjectIdentifiers.id_icao_ldsSecurityObject != sodContent.signedContent.contentType) {
				throw IOException("No LDS security object found in EF.SOD!")
			}
			val ldsSecurityObject = LDSSecurityObject.getInstance(sodContent.signedContent.content)

			// Version 1 security objects must carry at least one certificate; more than one is only logged
			if (ldsSecurityObject.version == 1) {
				if ((sodContent.certificates as CollectionStore<X509CertificateHolder?>).count() <= 0) {
					throw IOException("No certificates found in EF.SOD!")
				}
				if ((sodContent.certificates as CollectionStore<X509CertificateHolder?>).count() != 1) {
					LOGGER.warn("More than one certificate in EF.SOD LDSSecurityObject")
				}
			}

			val signerCert = (sodContent.certificates as CollectionStore<X509CertificateHolder>).first() as X509CertificateHolder? ?: throw IOException("No document signer certificate found")
			// The stored source is the encoding of the object read here, not the raw bytes taken
			// from the stream.
			return EFSod(contentInfoObject.encoded, ldsSecurityObject, sodContent, signerCert)
		}
	}
}

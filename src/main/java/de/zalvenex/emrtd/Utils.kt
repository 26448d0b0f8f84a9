/*
 * Parses the CSCA master list and the certificate revocation list that document verification
 * relies on, both from raw DER input streams. Each reader takes only the first ASN.1 object in the
 * stream and leaves any trailing bytes unread. Parse failures surface as IOException or as the
 * library's own parsing exceptions.
 */
package de.zalvenex.emrtd

import de.zalvenex.eid.card.api.ImmutableByteArray
import de.zalvenex.eid.card.api.ByteArray
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.cms.SignedData
import org.bouncycastle.asn1.icao.CscaMasterList
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.provider.X509CRLParser
import org.bouncycastle.x509.util.StreamParsingException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.cert.X509CRL
import kotlin.jvm.JvmStatic
import org.slf4j.LoggerFactory

object Utils {
  private val LOGGER = LoggerFactory.getLogger(Utils::class.java)
  private val BOUNCYCASTLE_PROVIDER = BouncyCastleProvider()

  @JvmStatic
  @Throws(IOException::class)
  fun retrieveMasterListFromStream(inputStream: InputStream): CscaMasterList {
    // The master list file must be a CMS ContentInfo whose top-level object is a SEQUENCE; other
    // input makes getInstance throw.
    val masterListContentInfo = ASN1Sequence.getInstance(ASN1InputStream(inputStream).readObject())
    // The ContentInfo content is unwrapped as CMS SignedData, and the master list sits in its
    // encapsulated content.
    val signedData = SignedData.getInstance(ContentInfo.getInstance(masterListContentInfo).content)
    val encapContentInfo = signedData.encapContentInfo
    // Kotlin's != calls equals, so this compares OID values, not references; any other content
    // type is rejected before the payload is decoded.
    if (encapContentInfo.contentType != ICAOObjectIdentifiers.id_icao_cscaMasterList) throw IOException("No CscaMasterList object found in file!")
    return CscaMasterList.getInstance(
      ASN1OctetString.getInstance(encapContentInfo.content).octets)
  }

  @JvmStatic
  @Throws(StreamParsingException::class, IOException::class)
  fun retrieveCRLFromStream(inputStream: InputStream): X509CRL {
    // Only one object is read; it is re-encoded below because the CRL parser takes a stream, not
    // an ASN.1 object.
    val crlSequence = ASN1InputStream(inputStream).readObject()
    val x509CRLParser = X509CRLParser()
    // engineInit must run before engineRead, since it supplies the bytes the parser reads from.
    x509CRLParser.engineInit(ByteArrayInputStream(crlSequence.encoded))
    // engineRead can yield null or a non-CRL object; the safe cast turns both cases into an
    // IOException.
    return x509CRLParser.engineRead() as? X509CRL
        ?: throw IOException("Could not parse Certificate Revocation List")
  }

  private const val TD3_MRZ_NUM_LINES = 2
  private const val TD1_MRZ_NUM_LINES = 3

  /**
   * Wraps the Kotlin byte array in the project's ImmutableByteArray type through its of factory.
   */
  fun toImmutableByteArray(bytes: kotlin.ByteArray) : ByteArray = ImmutableByteArray.of(bytes)
}

/*
 * Wraps the next ASN.1 object from the stream as a DG11 data group, with no further parsing.
 */
package de.zalvenex.emrtd.asn1

import org.bouncycastle.asn1.ASN1InputStream
import java.io.IOException

class DG11 @Throws(IOException::class) constructor(inputStream: ASN1InputStream) :
  DataGroup(inputStream.readObject(), DataGroupIdentifier.DG11)

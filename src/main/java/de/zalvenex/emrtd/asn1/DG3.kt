package de.zalvenex.emrtd.asn1

import org.bouncycastle.asn1.ASN1InputStream

/**
 * Represents a Fingerprint Data Group of an MRTD.
 *
 * The contents of the file are not parsed.
 */
internal class DG3(inputStream: ASN1InputStream) : DataGroup(inputStream.readObject(), DataGroupIdentifier.DG3)

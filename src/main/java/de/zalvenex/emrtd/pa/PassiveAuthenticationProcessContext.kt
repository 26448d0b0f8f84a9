/*
 * An immutable data class that groups a parsed EF.SOD, the data groups, a CSCA master list and a
 * revocation list in one value.
 */
package de.zalvenex.emrtd.pa

import de.zalvenex.emrtd.asn1.DataGroup
import de.zalvenex.emrtd.asn1.EFSod
import org.bouncycastle.asn1.icao.CscaMasterList

import java.security.cert.X509CRL

data class PassiveAuthenticationProcessContext(
    val efSod: EFSod,
    val dataGroups: List<DataGroup>,
    val cscaMasterList: CscaMasterList,
    val certificateRevocationList: X509CRL,
)

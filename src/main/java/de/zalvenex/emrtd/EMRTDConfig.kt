/*
 * Immutable settings for an eMRTD read: five EMRTDConfigOption values defaulting to SKIP, an
 * optional CSCA master list and X.509 CRL, both null by default, and bacMode, false by default.
 */
package de.zalvenex.emrtd

import org.bouncycastle.asn1.icao.CscaMasterList
import java.security.cert.X509CRL

data class EMRTDConfig(
    val chipAuthenticationOption: EMRTDConfigOption = EMRTDConfigOption.SKIP,
    val passiveAuthenticationOption: EMRTDConfigOption = EMRTDConfigOption.SKIP,
    val readMrz: EMRTDConfigOption = EMRTDConfigOption.SKIP,
    val readFace: EMRTDConfigOption = EMRTDConfigOption.SKIP,
    val readMoreDataOnChip: EMRTDConfigOption = EMRTDConfigOption.SKIP,
    val masterList: CscaMasterList? = null,
    val certificateRevocationList: X509CRL? = null,
    val bacMode: Boolean = false,
)

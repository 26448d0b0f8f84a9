package de.zalvenex.emrtd

import de.zalvenex.emrtd.asn1.DataGroup
import de.zalvenex.emrtd.asn1.EFCom
import de.zalvenex.emrtd.asn1.EFSod

/**
 * Holds the data read from the eMRTD chip.
 */
data class ChipData(
    var efCom: EFCom? = null,
    var efSod: EFSod? = null,
    var dataGroups: MutableList<DataGroup> = mutableListOf(),
)

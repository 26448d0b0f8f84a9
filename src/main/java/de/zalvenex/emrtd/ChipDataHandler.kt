/*
 * Reads the eMRTD application on a chip through an SMAdapter and collects the results in one
 * ChipData instance. readDataOnChip selects the application, reads EF.COM once and then EF.SOD,
 * and checks the two against each other and against the mandatory DataGroups. It then reads each
 * listed DataGroup not already held, as allowed by the three EMRTDConfigOption settings. Because
 * chipData keeps EF.COM and the DataGroups across calls, a repeated call reuses EF.COM and skips
 * groups already read. smAdapter must be assigned before either read method runs, and readDG14 can
 * add DG14 on its own.
 */
package de.zalvenex.emrtd

import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.eid.card.api.NoEMRTDCardException
import de.zalvenex.eid.card.bac.apdus.SelectEMRTDApplicationBuilder
import de.zalvenex.eid.card.sm.SMAdapter
import de.zalvenex.emrtd.asn1.DataGroup
import de.zalvenex.emrtd.asn1.DataGroupIdentifier
import de.zalvenex.emrtd.exception.ChipAccessProcessException
import de.zalvenex.emrtd.reader.DataGroupReader
import de.zalvenex.emrtd.reader.EFComReader
import de.zalvenex.emrtd.reader.EFSodReader

import java.io.IOException

import org.slf4j.LoggerFactory

/**
 * Read MRTD data from chip
 */
class ChipDataHandler(
    private val bacUsed: Boolean = false,
    private val readMrz: EMRTDConfigOption,
    private val readFace: EMRTDConfigOption,
    private val readMoreDataOnChip: EMRTDConfigOption
) {

    companion object {
        private val LOGGER = LoggerFactory.getLogger(ChipDataHandler::class.java)
    }

    /**
     * Must be set by the caller before readDataOnChip or readDG14; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var smAdapter: SMAdapter

    /**
     * Shared result of both read methods; it outlives a single call, so earlier reads are kept and
     * reused.
     */
    val chipData = ChipData()

    /**
     * Reads EF.COM, EF.SOD and all listed DataGroups (not yet read in a previous step) from the eMRTD chip.
     *
     * @throws ChipAccessProcessException if unexpected error occurs during reading EF.COM, EF.SOD or DataGroups
     * @throws NoEMRTDCardException if the card is not an eMRTD card
     */
    fun readDataOnChip() {
        selectEMRTDApplication(smAdapter)

        try {
            LOGGER.info("Read EF.COM and EF.SOD from eMRTD application")

            // EF.COM is read only while chipData holds none, so a second call after a partial
            // failure keeps the stored one.
            if (chipData.efCom == null) {
                try {
                    chipData.efCom = EFComReader(smAdapter).read()
                } catch (e: CardProcessingException) {
                    throw NoEMRTDCardException("EF.COM not processable")
                }
            }

            // EF.SOD is read fresh on each call, but it is only stored in chipData once all
            // DataGroups were read without an exception.
            val efSod = try {
                EFSodReader(smAdapter).read()
            } catch (e: CardProcessingException) {
                throw NoEMRTDCardException("EF.SOD not processable")
            }

            if (chipData.efCom != null) {
                val efCom = chipData.efCom!!
                efCom.dataGroupList.forEach {
                    // Each DataGroup listed in EF.COM must have a hash in EF.SOD; the
                    // CardProcessingException thrown here is wrapped by the outer catch.
                    if (efSod.getHashForDataGroup(it.dgNumber) == null) {
                        throw CardProcessingException("Inconsistency in DataGroups listed in EF.COM and EF.SOD")
                    }
                }

                DataGroupHelper.containsAllMandatoryDataGroups(efCom.dataGroupList)

                // Only groups not yet in chipData are read. For example, with DG1 already stored
                // and EF.COM listing DG1, DG2 and DG14, only DG2 and DG14 remain.
                val missingDataGroups = efCom.dataGroupList.filter { identifier ->
                    chipData.dataGroups.none { dataGroup ->
                        dataGroup.identifier == identifier
                    }
                }

                // Each branch returns a DataGroup or null, and mapNotNull drops the nulls, so
                // skipped and failed groups leave no entry.
                val dataGroups = missingDataGroups.mapNotNull { dgIdentifier ->
                    when {
                        DataGroupHelper.prohibitedDataGroups.contains(dgIdentifier) -> {
                            LOGGER.info("DataGroup ${dgIdentifier.name} is prohibited to be read, skip reading")
                            null
                        }

                        DataGroupHelper.mandatoryDataGroups.contains(dgIdentifier) -> {
                            readMandatoryDataGroup(smAdapter, dgIdentifier)
                        }

                        DataGroupHelper.conditionalAndOptionalDataGroups.contains(dgIdentifier) -> {
                            // With SKIP these groups are not read at all; otherwise a read failure
                            // is logged and the group is dropped without stopping the other reads.
                            if (readMoreDataOnChip == EMRTDConfigOption.SKIP) {
                                null
                            } else {
                                try {
                                    DataGroupReader.getDataGroupReader(dgIdentifier, smAdapter).read()
                                } catch (e: CardProcessingException) {
                                    LOGGER.info("Could not read optional or conditional DataGroup ${dgIdentifier.name}", e)
                                    null
                                }
                            }

                        }

                        else -> {
                            LOGGER.info("Not yet supported DataGroup ${dgIdentifier.name}, skip reading")
                            null
                        }
                    }
                }

                chipData.efSod = efSod
                // Builds a new list from the old entries plus the new ones instead of adding to
                // the existing list in place.
                chipData.dataGroups = (chipData.dataGroups + dataGroups).toMutableList()
            } else throw IOException("EF.COM should be there")
        } catch (e: CardProcessingException) {
            throw ChipAccessProcessException("Error occurred while reading data from eMRTD application", e)
        }
    }

    private fun selectEMRTDApplication(smAdapter: SMAdapter) {
        // With bacUsed set, the SELECT command is not sent; otherwise a failed selection means the
        // card is treated as no eMRTD card.
        if (!bacUsed) {
            LOGGER.info("Select eMRTD application")
            try {
                smAdapter.transceive(
                    SelectEMRTDApplicationBuilder().build()
                )
            } catch (e: CardProcessingException) {
                throw NoEMRTDCardException("eMRTD application could not be selected", e)
            }
        }
    }

    /**
     * DG1 follows readMrz and every other identifier follows readFace, since only DG1 and DG2 are
     * routed here. SKIP returns null without reading. On a read failure, MANDATORY rethrows and
     * any other option returns null; for example, a failed DG2 read under a non-mandatory readFace
     * just leaves the face out.
     */
    private fun readMandatoryDataGroup(card: Card, dgIdentifier: DataGroupIdentifier): DataGroup? {
        val readMandatory = if (dgIdentifier == DataGroupIdentifier.DG1) readMrz else readFace

        return if (readMandatory != EMRTDConfigOption.SKIP) {
            try {
                DataGroupReader.getDataGroupReader(dgIdentifier, card).read()
            } catch (e: CardProcessingException) {
                if (readMandatory == EMRTDConfigOption.MANDATORY) {
                    throw e
                } else {
                    null
                }
            }
        } else {
            null
        }
    }

    /**
     * Reads DG14 from the eMRTD chip.
     * A failure while reading DG14 is only logged.
     */
    fun readDG14() {
        // Selects the application unless bacUsed is set, then appends DG14 to chipData.dataGroups;
        // a read failure leaves chipData unchanged.
        selectEMRTDApplication(smAdapter)

        try {
            val dg14 =
                DataGroupReader.getDataGroupReader(DataGroupIdentifier.DG14, smAdapter).read()
            chipData.dataGroups.add(dg14)
        } catch (e: CardProcessingException) {
            LOGGER.info("Could not read conditional DataGroup DG14", e)
        }
    }
}

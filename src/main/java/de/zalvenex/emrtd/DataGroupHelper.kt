/*
 * Sorts DataGroup identifiers into mandatory, prohibited, conditional and optional lists, which
 * ChipDataHandler uses to decide whether to read, skip or reject each group, and checks that a
 * listing names all mandatory groups.
 */
package de.zalvenex.emrtd

import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.emrtd.asn1.DataGroupIdentifier

import org.slf4j.LoggerFactory

object DataGroupHelper {
    private val LOGGER = LoggerFactory.getLogger(DataGroupHelper::class.java)

    val mandatoryDataGroups = listOf(DataGroupIdentifier.DG1, DataGroupIdentifier.DG2)
    val prohibitedDataGroups = listOf(DataGroupIdentifier.DG3, DataGroupIdentifier.DG4)
    val conditionalDataGroups = listOf(DataGroupIdentifier.DG14, DataGroupIdentifier.DG15)
    val optionalDataGroups =
        listOf(
            DataGroupIdentifier.DG5, DataGroupIdentifier.DG7, DataGroupIdentifier.DG11,
            DataGroupIdentifier.DG12, DataGroupIdentifier.DG13, DataGroupIdentifier.DG16
        )

    /**
     * Joined list used by the reader for a single lookup; an identifier in none of these lists is
     * treated there as not yet supported.
     */
    val conditionalAndOptionalDataGroups = conditionalDataGroups + optionalDataGroups

    /**
     * Check if a list of DataGroups contains all mandatory DataGroups
     *
     * @param dgIdentifierList the list of DataGroups for comparison
     */
    fun containsAllMandatoryDataGroups(dgIdentifierList: List<DataGroupIdentifier>) {
        // subtract yields the mandatory groups absent from the input. For example, [DG1, DG14]
        // gives {DG2} and the method throws; an empty input lacks both.
        val missingMandatoryDg = mandatoryDataGroups.subtract(dgIdentifierList)

        if (missingMandatoryDg.isNotEmpty()) {
            LOGGER.error("Missing mandatory DataGroups: ${missingMandatoryDg.map { it.name }}")
            throw CardProcessingException("Chip does not contain all mandatory DataGroups")
        }
    }

}

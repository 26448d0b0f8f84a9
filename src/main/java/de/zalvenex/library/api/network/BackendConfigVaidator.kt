/*
 * Decides whether a mobile context sent by the backend fits the requested eID access type. The
 * access type in the context must equal the type's requiredEidAccessType. After that, PIN mode
 * checks the completion conditions against a fixed set of exact lists, and any other mode only
 * needs one condition list that contains EID. Each rejection is logged as an error and returns
 * false. The class keeps no state besides its logger.
 */
package de.zalvenex.library.api.network

import de.zalvenex.library.LogUtil
import de.zalvenex.library.network.model.RestMobileContext

internal class BackendConfigVaidator {

    private val logger = LogUtil.getLogger(this::class.java)

    fun isMobileContextSuitableForRightEidAccessType(
        eidAccessType: BackendCommunicatorImpl.Companion.EidAccessType,
        answer: RestMobileContext
    ): Boolean {
        val eidAccessTypeFromMobileContext = answer.featureContexts?.eid?.accessType
        // A missing featureContexts or eid gives null here, which fails this comparison unless
        // requiredEidAccessType is itself null.
        if (eidAccessTypeFromMobileContext != eidAccessType.requiredEidAccessType) {
            logger.error("Invalid MobileContext: Only ${eidAccessType.requiredEidAccessType} supported as eid accessType. Found: ${answer.featureContexts?.eid?.accessType}")
            return false
        } else {
            if (eidAccessType == BackendCommunicatorImpl.Companion.EidAccessType.PIN) {
                return areCompletionConditionsSuitableForIdent(answer.completionConditions)
            } else {
                return areCompletionConditionsSuitableForOnsite(answer.completionConditions)
            }
        }
    }

    private fun areCompletionConditionsSuitableForIdent(completionConditions: List<List<String>>?): Boolean {
        // Lists are matched by whole-list equality, so order and extra entries count: ["EID",
        // "DOCUMENT_IMAGES"] passes, but ["EID", "DOCUMENT_IMAGES", "DOCUMENT_DATA"] does not.
        val legitSetsIdent = setOf(
            listOf("EID"),
            listOf("EID", "DOCUMENT_IMAGES"),
            listOf("DOCUMENT_IMAGES", "EID"),
            listOf("DOCUMENT_DATA", "EID"),
            listOf("EID", "DOCUMENT_DATA")
        )

        val mobileContextSets = completionConditions?.toSet() ?: emptySet()
        // One exactly matching condition list is enough, and any other lists in the context are
        // ignored. Null conditions become an empty set here and lead to false.
        if (mobileContextSets.intersect(legitSetsIdent).isNotEmpty()) {
            return true
        } else {
            logger.error(
                "Invalid MobileContext: wrong completion conditions. Received conditions:${
                    completionConditions
                }"
            )
            return false
        }
    }

    private fun areCompletionConditionsSuitableForOnsite(completionConditions: List<List<String>>?): Boolean {
        // Null conditions are treated as empty and fall through to the error. Only containment is
        // checked, so ["DOCUMENT_DATA", "EID"] or ["EID", "X"] both pass.
        for (innerList in completionConditions ?: emptyList()) {
            if (innerList.contains("EID")) {
                return true
            }
        }
        logger.error(
            "Invalid MobileContext: wrong completion conditions. Received conditions:${
                completionConditions
            }"
        )
        return false
    }
}

/*
 * Runs one eMRTD read as a pipeline: chip access by BAC or PACE, then optional chip authentication
 * driven by DG14, then reading the chip data, then optional passive authentication. It ends by
 * sending either an EMRTDResult or an error to the context's result callback. create wraps the
 * process in CoreProcessImpl, which supplies the ProcessContext. Progress is reported as state
 * events through a callback helper that uses the configured timeout. The secure messaging adapter
 * from chip access is stored in the ChipDataHandler and is replaced by the chip authentication
 * adapter before the data groups are read. Known card and access failures map to dedicated
 * callbacks.
 */
package de.zalvenex.eid.core

import de.zalvenex.eid.card.api.CardLostException
import de.zalvenex.eid.card.api.NoEMRTDCardException
import de.zalvenex.eid.card.ca.ChipAuthenticationException
import de.zalvenex.eid.card.sm.SMAdapter
import de.zalvenex.eid.core.api.process.CoreProcess
import de.zalvenex.eid.core.callback.CallbackHelper
import de.zalvenex.eid.core.callback.CallbackManager
import de.zalvenex.emrtd.ChipDataHandler
import de.zalvenex.emrtd.EMRTDCallbackHelper
import de.zalvenex.emrtd.EMRTDConfigOption
import de.zalvenex.emrtd.EMRTDContext
import de.zalvenex.emrtd.EMRTDResult
import de.zalvenex.emrtd.EMRTDResultState
import de.zalvenex.emrtd.EMRTDState
import de.zalvenex.emrtd.asn1.DG14
import de.zalvenex.emrtd.asn1.DataGroup
import de.zalvenex.emrtd.asn1.DataGroupIdentifier
import de.zalvenex.emrtd.ca.ChipAuthenticationExecutor
import de.zalvenex.emrtd.chipaccess.ChipAccessContext
import de.zalvenex.emrtd.chipaccess.ChipAccessStep
import de.zalvenex.emrtd.exception.ChipAccessProcessException
import de.zalvenex.emrtd.exception.PassiveAuthenticationProcessException
import de.zalvenex.emrtd.pa.PassiveAuthenticationProcess
import de.zalvenex.emrtd.pa.PassiveAuthenticationProcessContext
import org.slf4j.LoggerFactory

class EMRTDProcess(
    private val processContext: CoreProcessImpl.ProcessContext,
    private val emrtdContext: EMRTDContext
) : CoreProcessRunnable() {
    /**
     * Built once per process, using the callback timeout and handler taken from the context's
     * config.
     */
    private val emrtdCallbackHelper: EMRTDCallbackHelper =
        EMRTDCallbackHelper(CallbackManager(emrtdContext.config().callbackTimeoutMs, emrtdContext.callbackHandler()), emrtdContext)

    companion object {
        private val LOGGER = LoggerFactory.getLogger(
            EMRTDProcess::class.java
        )

        // CoreProcessImpl calls the lambda with its ProcessContext, and that context later
        // provides the SecureRandom used by chip authentication.
        fun create(emrtdContext: EMRTDContext): CoreProcess = CoreProcessImpl(emrtdContext) { processContext ->
            EMRTDProcess(processContext, emrtdContext)
        }
    }

    override fun getCallbackHelper(): CallbackHelper = emrtdCallbackHelper

    override fun process() {
        emrtdCallbackHelper.fireStateChanged(EMRTDState.READ_PROCESS_STARTED)
        // Exceptions not caught below propagate out of process(); CoreProcessRunnable turns them into callError().
        try {
            // Every later step depends on this result: bacUsed selects the state event and the
            // data to read, and smAdapter carries the secure messaging for all further chip reads.
            val chipAccessResult = ChipAccessStep(ChipAccessContext(emrtdContext, processContext, emrtdCallbackHelper)).processStep()
            if (chipAccessResult.bacUsed) {
                emrtdCallbackHelper.fireStateChanged(EMRTDState.CHIP_ACCESS_PROCESS_WITH_BAC_COMPLETED)
            } else {
                emrtdCallbackHelper.fireStateChanged(EMRTDState.CHIP_ACCESS_PROCESS_WITH_PACE_COMPLETED)
            }
            val passiveAuthenticationOption = emrtdContext.emrtdConfig.passiveAuthenticationOption
            val chipAuthenticationOption = emrtdContext.emrtdConfig.chipAuthenticationOption
            // The adapter is set before any read call, because the handler reads the chip through
            // it.
            val chipDataHandler = with(emrtdContext.emrtdConfig) {
                ChipDataHandler(chipAccessResult.bacUsed, readMrz, readFace, readMoreDataOnChip).apply {
                    smAdapter = chipAccessResult.smAdapter
                }
            }
            // When both checks are SKIP, DG14 is never read on its own and both result states stay
            // SKIPPED.
            if (chipAuthenticationOption == EMRTDConfigOption.SKIP && passiveAuthenticationOption == EMRTDConfigOption.SKIP) {
                chipDataHandler.readDataOnChip()
                emrtdCallbackHelper.fireStateChanged(EMRTDState.READ_CHIP_DATA_COMPLETED)
                wrapUpProcess(chipDataHandler.chipData.dataGroups, EMRTDResultState.SKIPPED, EMRTDResultState.SKIPPED)
            } else {
                fullReadProcess(chipAuthenticationOption, passiveAuthenticationOption, chipDataHandler)
            }
        } catch (e: ChipAccessProcessException) {
            LOGGER.error("ChipAccess failed", e)
            emrtdCallbackHelper.callError()
        } catch (e: NoEMRTDCardException) {
            LOGGER.error("Not a valid emrtd card", e)
            emrtdCallbackHelper.noEMRTDCard()
        } catch (e: CardLostException) {
            emrtdCallbackHelper.cardUnrecoverablyLost()
        } catch (e: StopException) {
            emrtdCallbackHelper.callStopped()
        }
    }

    @Throws(CardLostException::class, ChipAccessProcessException::class)
    private fun fullReadProcess(
        chipAuthenticationOption: EMRTDConfigOption,
        passiveAuthenticationOption: EMRTDConfigOption,
        chipDataHandler: ChipDataHandler
    ) {
        // Both states stay SKIPPED unless their step is attempted; errorFlag becomes true only for
        // a failure under a MANDATORY option.
        var passiveAuthProcessState = EMRTDResultState.SKIPPED
        var chipAuthProcessState = EMRTDResultState.SKIPPED
        var errorFlag = false
        var smAdapterAfterChipAuth: SMAdapter? = null
        if (chipAuthenticationOption != EMRTDConfigOption.SKIP) {
            var chipAuthenticationSupportIndicated = false
            // DG14 is read ahead of the other data groups because it holds the chip authentication
            // infos; it then sits in chipData.dataGroups, so it is looked up there by identifier.
            chipDataHandler.readDG14()
            val dg14 =
                chipDataHandler.chipData.dataGroups.firstOrNull { it.identifier === DataGroupIdentifier.DG14 } as DG14?
            if (dg14 != null) {
                LOGGER.debug("DG14 Security Options found")
                // Support counts as indicated only when both lists are non-empty; a DG14 with
                // caInfos but no public key infos skips chip authentication entirely.
                if (dg14.caInfos.isNotEmpty() && dg14.caPublicKeyInfos.isNotEmpty()) {
                    chipAuthenticationSupportIndicated = true
                }
                if (chipAuthenticationSupportIndicated) {
                    LOGGER.info("Chip Authentication support indicated. Perform Chip Authentication")
                    try {
                        smAdapterAfterChipAuth = ChipAuthenticationExecutor(
                            chipDataHandler.smAdapter,
                            processContext.secureRandom,
                            dg14.caInfos,
                            dg14.caPublicKeyInfos
                        ).execute()
                        emrtdCallbackHelper.fireStateChanged(EMRTDState.CHIP_AUTHENTICATION_COMPLETED)
                        chipAuthProcessState = EMRTDResultState.SUCCESSFUL
                    } catch (e: ChipAuthenticationException) {
                        LOGGER.error("Chip Authentication failed: ", e)
                        emrtdCallbackHelper.fireStateChanged(EMRTDState.CHIP_AUTHENTICATION_FAILED)
                        // A failure under a non-mandatory option is recorded as FAILED, but the
                        // read continues with the adapter from chip access.
                        errorFlag = emrtdContext.emrtdConfig.chipAuthenticationOption == EMRTDConfigOption.MANDATORY
                        chipAuthProcessState = EMRTDResultState.FAILED
                    }
                }
            }
            // Covers both a missing DG14 and a DG14 without usable infos; an attempted but failed
            // authentication sets the support flag and is handled in the catch above.
            if (!chipAuthenticationSupportIndicated && emrtdContext.emrtdConfig.chipAuthenticationOption == EMRTDConfigOption.MANDATORY) {
                //If Chip Authentication is mandatory, but no DG14 with Chip Authentication infos is on card, then fail
                LOGGER.error("Mandatory Data Group 14 with Chip Authentication infos not on chip")
                emrtdCallbackHelper.fireStateChanged(EMRTDState.CHIP_AUTHENTICATION_FAILED)
                chipAuthProcessState = EMRTDResultState.FAILED
                errorFlag = true
            }
        }
        //if Chip Authentication was executed, the Secure Messaging mechanism has changed
        if (errorFlag) {
            // No data groups are read or returned on this path, and the result callback gets only
            // onError.
            emrtdContext.resultCallback().onError()
        } else {
            if (smAdapterAfterChipAuth != null) {
                chipDataHandler.smAdapter = smAdapterAfterChipAuth
            }
            // Runs after the adapter swap, so after a successful chip authentication the data
            // groups are read under the new secure messaging.
            chipDataHandler.readDataOnChip()
            emrtdCallbackHelper.fireStateChanged(EMRTDState.READ_CHIP_DATA_COMPLETED)
            // Passive authentication runs only when both a master list and a revocation list are
            // set; without them a MANDATORY option fails the read, any other leaves the state SKIPPED.
            if (passiveAuthenticationOption != EMRTDConfigOption.SKIP && emrtdContext.emrtdConfig.masterList != null && emrtdContext.emrtdConfig.certificateRevocationList != null) {
                try {
                    val efSod = chipDataHandler.chipData.efSod!!
                    val dataGroupList = chipDataHandler.chipData.dataGroups
                    val masterList = emrtdContext.emrtdConfig.masterList
                    val certificateRevocationList = emrtdContext.emrtdConfig.certificateRevocationList
                    // Built from EF.SOD, the data groups read above, the master list and the
                    // revocation list; success means process() returned without a
                    // PassiveAuthenticationProcessException.
                    PassiveAuthenticationProcess.create(
                        PassiveAuthenticationProcessContext(efSod, dataGroupList, masterList, certificateRevocationList)
                    )
                        .process()
                    emrtdCallbackHelper.fireStateChanged(EMRTDState.PASSIVE_AUTHENTICATION_COMPLETED)
                    passiveAuthProcessState = EMRTDResultState.SUCCESSFUL
                } catch (e: PassiveAuthenticationProcessException) {
                    LOGGER.error("Passive Authentication failed: ", e)
                    emrtdCallbackHelper.fireStateChanged(EMRTDState.PASSIVE_AUTHENTICATION_FAILED)
                    errorFlag = emrtdContext.emrtdConfig.passiveAuthenticationOption == EMRTDConfigOption.MANDATORY
                    passiveAuthProcessState = EMRTDResultState.FAILED
                }
            } else if (passiveAuthenticationOption == EMRTDConfigOption.MANDATORY) {
                emrtdCallbackHelper.fireStateChanged(EMRTDState.PASSIVE_AUTHENTICATION_FAILED)
                errorFlag = true
                passiveAuthProcessState = EMRTDResultState.FAILED
            }
            // Checked a second time because a passive authentication failure under MANDATORY can
            // set the flag after the first check.
            if (errorFlag) {
                emrtdContext.resultCallback().onError()
            } else {
                wrapUpProcess(chipDataHandler.chipData.dataGroups, passiveAuthProcessState, chipAuthProcessState)
            }
        }
    }

    /**
     * Fires READ_PROCESS_DONE before onSuccess, so listeners see the final state before the result
     * arrives.
     */
    private fun wrapUpProcess(dataGroups: List<DataGroup>, passiveAuthProcessState: EMRTDResultState, chipAuthProcessState: EMRTDResultState) {
        // Keys each group by the name of its identifier, so a DG14 group is stored under "DG14";
        // if two groups share an identifier, associateBy keeps the last one.
        val dgMap = dataGroups.associateBy { it.identifier.name }
        val result = EMRTDResult(dgMap, passiveAuthProcessState, chipAuthProcessState)
        emrtdCallbackHelper.fireStateChanged(EMRTDState.READ_PROCESS_DONE)
        emrtdContext.resultCallback().onSuccess(result)
    }

}

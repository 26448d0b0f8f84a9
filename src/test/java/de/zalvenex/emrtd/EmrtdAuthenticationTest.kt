package de.zalvenex.emrtd

import de.zalvenex.eid.core.api.passwords.MachineReadableZone
import de.zalvenex.emrtd.EMRTDConfigOption.MANDATORY
import de.zalvenex.emrtd.EMRTDConfigOption.OPTIONAL
import de.zalvenex.emrtd.EMRTDResultState.FAILED
import de.zalvenex.emrtd.EMRTDResultState.SKIPPED
import de.zalvenex.emrtd.EMRTDResultState.SUCCESSFUL
import de.zalvenex.emrtd.EMRTDState.CHIP_AUTHENTICATION_COMPLETED
import de.zalvenex.emrtd.EMRTDState.CHIP_AUTHENTICATION_FAILED
import de.zalvenex.emrtd.EMRTDState.PASSIVE_AUTHENTICATION_COMPLETED
import de.zalvenex.emrtd.EMRTDState.PASSIVE_AUTHENTICATION_FAILED
import devices.IssuingState
import devices.Passport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class EmrtdAuthenticationTest {
    private val mrz get() = MachineReadableZone("L898902C3", "740812", "120415")
    private val read = EMRTDConfig(readMrz = MANDATORY, readFace = MANDATORY, readMoreDataOnChip = OPTIONAL)
    private val state = IssuingState()

    private fun checked(option: EMRTDConfigOption = OPTIONAL) = read.copy(passiveAuthenticationOption = option,
        masterList = Utils.retrieveMasterListFromStream(ByteArrayInputStream(state.masterList())),
        certificateRevocationList = Utils.retrieveCRLFromStream(ByteArrayInputStream(state.crl())))

    @Test
    fun chipAuthenticationWithAesAndWith3des() {
        for ((oid, config) in listOf(Passport.CA_ECDH_AES_128 to read.copy(chipAuthenticationOption = MANDATORY),
            Passport.CA_ECDH_3DES to read.copy(chipAuthenticationOption = OPTIONAL, bacMode = true))) {
            val run = EmrtdRun(Passport(chipAuthentication = oid).chip(), config, mrz).run()
            assertEquals(SUCCESSFUL, run.result!!.stateChipAuthentication)
            assertTrue(CHIP_AUTHENTICATION_COMPLETED in run.states)
            assertEquals(setOf("DG1", "DG2", "DG11", "DG14"), run.result!!.dataGroups.keys)
        }
    }

    @Test
    fun passiveAuthenticationWithMasterListAndCrl() {
        val run = EmrtdRun(Passport(signer = state.documentSigner()).chip(), checked(MANDATORY), mrz).run()
        assertEquals(SUCCESSFUL, run.result!!.statePassiveAuthentication)
        assertTrue(PASSIVE_AUTHENTICATION_COMPLETED in run.states)
    }

    @Test
    fun chipAuthenticationRefusedOrMissing() {
        val refused = EmrtdRun(Passport().chip().apply { refuseChipAuthentication = true }, read.copy(chipAuthenticationOption = OPTIONAL), mrz).run()
        assertEquals(FAILED, refused.result!!.stateChipAuthentication)
        assertTrue(CHIP_AUTHENTICATION_FAILED in refused.states)
        val mandatory = read.copy(chipAuthenticationOption = MANDATORY)
        assertEquals("error", EmrtdRun(Passport().chip().apply { refuseChipAuthentication = true }, mandatory, mrz).run().calls.last())
        assertEquals("error", EmrtdRun(Passport(chipAuthentication = null).chip(), mandatory, mrz).run().calls.last())
    }

    @Test
    fun passiveAuthenticationFailsOrIsSkipped() {
        val revoked = state.documentSigner().also { state.revoke(it) }
        for (passport in listOf(Passport(signer = state.documentSigner(), tamperedGroup = 1), Passport(signer = revoked),
            Passport(signer = IssuingState("XX").documentSigner()))) {
            val run = EmrtdRun(passport.chip(), checked(), mrz).run()
            assertEquals(FAILED, run.result!!.statePassiveAuthentication)
            assertTrue(PASSIVE_AUTHENTICATION_FAILED in run.states)
        }
        val tampered = Passport(signer = state.documentSigner(), tamperedGroup = 2).chip()
        assertEquals("error", EmrtdRun(tampered, checked(MANDATORY), mrz).run().calls.last())
        val unchecked = EmrtdRun(Passport(signer = state.documentSigner()).chip(), checked().copy(masterList = null), mrz).run()
        assertEquals(SKIPPED, unchecked.result!!.statePassiveAuthentication)
    }
}

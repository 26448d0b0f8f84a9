/*
 * Reads a passport chip end to end and prints the outcome. An issuer supplies the document signer,
 * master list and CRL. The config makes Chip and Passive Authentication and the MRZ and face
 * groups mandatory. EmrtdRun reads the chip with the MRZ data and records callbacks and states
 * along with the result.
 */
package de.zalvenex.emrtd

import de.zalvenex.eid.core.api.passwords.MachineReadableZone
import de.zalvenex.emrtd.EMRTDConfigOption.MANDATORY
import de.zalvenex.emrtd.EMRTDConfigOption.OPTIONAL
import de.zalvenex.emrtd.asn1.DG1
import de.zalvenex.emrtd.asn1.DG2
import devices.IssuingState
import devices.Passport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream

/**
 * Example: reads a passport from the chip stand-in (PACE with the MRZ, through the project's NFC card provider)
 * with Chip Authentication and Passive Authentication, and prints what the result holds.
 * Run: mvn -q test -Dtest=EmrtdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class EmrtdExample {
    @Test
    fun readPassport() {
        val issuer = IssuingState()
        val passport = Passport(signer = issuer.documentSigner())
        // The master list and CRL come from the same issuer that signs the passport, so Passive
        // Authentication can check that signer; only further chip data is OPTIONAL.
        val config = EMRTDConfig(
            chipAuthenticationOption = MANDATORY,
            passiveAuthenticationOption = MANDATORY,
            readMrz = MANDATORY,
            readFace = MANDATORY,
            readMoreDataOnChip = OPTIONAL,
            masterList = Utils.retrieveMasterListFromStream(ByteArrayInputStream(issuer.masterList())),
            certificateRevocationList = Utils.retrieveCRLFromStream(ByteArrayInputStream(issuer.crl())),
        )
        val run = EmrtdRun(passport.chip(), config, MachineReadableZone("L898902C3", "740812", "120415")).run()

        println("Callbacks: ${run.calls}")
        println("States: ${run.states}")
        // checkNotNull throws IllegalStateException with this message when the run gave no result,
        // so the prints below only follow a successful read.
        val result = checkNotNull(run.result) { "The read did not succeed" }
        println("Passive Authentication: ${result.statePassiveAuthentication}")
        println("Chip Authentication: ${result.stateChipAuthentication}")
        for ((name, group) in result.dataGroups) {
            // DG1 and DG2 are shown decoded; every other group only by its raw size.
            when (group) {
                is DG1 -> println("$name MRZ: ${group.getMrzString()}")
                is DG2 -> println("$name face: ${group.image.mimeType}, ${group.image.bytes.size} bytes")
                else -> println("$name: ${group.source.size} bytes")
            }
        }
    }
}

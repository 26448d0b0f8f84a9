/*
 * Runs full eMRTD reads of Passport chips through EmrtdRun and checks the chip and passive
 * authentication outcomes. With the option OPTIONAL a failure shows as FAILED in the result plus
 * the FAILED state. With MANDATORY the read ends in the "error" callback. Without a master list
 * passive authentication is SKIPPED. The master list and CRL both come from one IssuingState, so a
 * signer from another state, a revoked signer or a tampered data group fails the check. The last
 * test calls PassiveAuthenticationProcess and CryptoUtils directly.
 */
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
import de.zalvenex.emrtd.asn1.EFSod
import de.zalvenex.emrtd.exception.PassiveAuthenticationProcessException
import de.zalvenex.emrtd.pa.CryptoUtils
import de.zalvenex.emrtd.pa.PassiveAuthenticationProcess
import de.zalvenex.emrtd.pa.PassiveAuthenticationProcessContext
import devices.IssuingState
import devices.Passport
import devices.tlv
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.icao.DataGroupHash
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers
import org.bouncycastle.asn1.icao.LDSSecurityObject
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class EmrtdAuthenticationTest {
    /**
     * A getter, so each use builds a new MachineReadableZone instead of sharing one object between
     * runs.
     */
    private val mrz get() = MachineReadableZone("L898902C3", "740812", "120415")
    /**
     * The base config: MRZ and face are mandatory and further data groups optional, and each test
     * copies it to set the authentication options.
     */
    private val read = EMRTDConfig(readMrz = MANDATORY, readFace = MANDATORY, readMoreDataOnChip = OPTIONAL)
    /**
     * The issuing state whose master list and CRL checked() loads, so only its document signers
     * can pass passive authentication.
     */
    private val state = IssuingState()

    /**
     * The master list and CRL are parsed from the state's bytes each time this is called, so a
     * signer revoked earlier in a test is already in the CRL.
     */
    private fun checked(option: EMRTDConfigOption = OPTIONAL) = read.copy(passiveAuthenticationOption = option,
        masterList = Utils.retrieveMasterListFromStream(ByteArrayInputStream(state.masterList())),
        certificateRevocationList = Utils.retrieveCRLFromStream(ByteArrayInputStream(state.crl())))

    @Test
    fun chipAuthenticationWithAesAndWith3des() {
        // Each pair is a chip authentication OID and a config. AES is read with chip
        // authentication MANDATORY, and 3DES with OPTIONAL and BAC mode on.
        for ((oid, config) in listOf(Passport.CA_ECDH_AES_128 to read.copy(chipAuthenticationOption = MANDATORY),
            Passport.CA_ECDH_3DES to read.copy(chipAuthenticationOption = OPTIONAL, bacMode = true))) {
            val run = EmrtdRun(Passport(chipAuthentication = oid).chip(), config, mrz).run()
            assertEquals(SUCCESSFUL, run.result!!.stateChipAuthentication)
            assertTrue(CHIP_AUTHENTICATION_COMPLETED in run.states)
            // Chip authentication does not change which groups are read: the same four as in the
            // plain BAC read.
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
        // With OPTIONAL, a chip that refuses chip authentication still yields a result, with the
        // step marked FAILED.
        val refused = EmrtdRun(Passport().chip().apply { refuseChipAuthentication = true }, read.copy(chipAuthenticationOption = OPTIONAL), mrz).run()
        assertEquals(FAILED, refused.result!!.stateChipAuthentication)
        assertTrue(CHIP_AUTHENTICATION_FAILED in refused.states)
        val mandatory = read.copy(chipAuthenticationOption = MANDATORY)
        // With MANDATORY, both a refusing chip and a chip built with no chip authentication OID
        // end in onError as the last callback.
        assertEquals("error", EmrtdRun(Passport().chip().apply { refuseChipAuthentication = true }, mandatory, mrz).run().calls.last())
        assertEquals("error", EmrtdRun(Passport(chipAuthentication = null).chip(), mandatory, mrz).run().calls.last())
    }

    @Test
    fun passiveAuthenticationFailsOrIsSkipped() {
        // The signer is revoked before checked() is called at the loop, so the CRL that is loaded
        // lists it.
        val revoked = state.documentSigner().also { state.revoke(it) }
        // Three ways to fail: a valid signer with data group 1 tampered, a revoked signer, and a
        // signer from an IssuingState("XX") that is not in the master list.
        for (passport in listOf(Passport(signer = state.documentSigner(), tamperedGroup = 1), Passport(signer = revoked),
            Passport(signer = IssuingState("XX").documentSigner()))) {
            val run = EmrtdRun(passport.chip(), checked(), mrz).run()
            assertEquals(FAILED, run.result!!.statePassiveAuthentication)
            assertTrue(PASSIVE_AUTHENTICATION_FAILED in run.states)
        }
        val tampered = Passport(signer = state.documentSigner(), tamperedGroup = 2).chip()
        // The same tampering, on data group 2, under MANDATORY ends the whole read in the "error"
        // callback.
        assertEquals("error", EmrtdRun(tampered, checked(MANDATORY), mrz).run().calls.last())
        // With masterList null there is nothing to verify against, so OPTIONAL gives SKIPPED while
        // MANDATORY ends in error and still emits the FAILED state.
        val unchecked = EmrtdRun(Passport(signer = state.documentSigner()).chip(), checked().copy(masterList = null), mrz).run()
        assertEquals(SKIPPED, unchecked.result!!.statePassiveAuthentication)
        val mandatoryUnchecked = EmrtdRun(Passport(signer = state.documentSigner()).chip(), checked(MANDATORY).copy(masterList = null), mrz).run()
        assertEquals("error", mandatoryUnchecked.calls.last())
        assertTrue(PASSIVE_AUTHENTICATION_FAILED in mandatoryUnchecked.states)
    }

    @Test
    fun passiveAuthenticationNeedsAVerifiedSignatureAndADigestOfItsOwn() {
        val signer = state.documentSigner()
        val hashes = arrayOf(DataGroupHash(1, DEROctetString(ByteArray(32))), DataGroupHash(2, DEROctetString(ByteArray(32))))
        // Builds a CMS SignedData that carries the signer certificate and an encapsulated LDS
        // security object with two all-zero SHA-256 hashes, but no signer info, so it has no
        // signature to verify.
        val unsigned = CMSSignedDataGenerator().apply { addCertificate(JcaX509CertificateHolder(signer.certificate)) }
            .generate(CMSProcessableByteArray(ICAOObjectIdentifiers.id_icao_ldsSecurityObject,
                LDSSecurityObject(AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), hashes).encoded), true)
        // Wraps the CMS encoding in tag 0x77 so that EFSod can parse it as an EF.SOD.
        val efSod = EFSod.getInstance(ASN1InputStream(tlv(0x77, unsigned.encoded)))
        val lists = checked()
        // The process must throw, even with valid master list and CRL and no data groups to
        // compare, because the signature cannot be verified.
        assertThrows(PassiveAuthenticationProcessException::class.java) {
            PassiveAuthenticationProcess(PassiveAuthenticationProcessContext(efSod, emptyList(), lists.masterList!!, lists.certificateRevocationList!!)).process()
        }

        // keptSha1 is fed 8 bytes and left unfinished. If hashPublicKey used that same digest
        // object, the leftover bytes would change its output, so matching a fresh SHA-1 shows that
        // it uses a digest of its own.
        val keptSha1 = CryptoUtils.getDigestForAlgorithmName(AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1))
        keptSha1.update(ByteArray(8), 0, 8)
        val key = signer.certificate.publicKey.encoded
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(key), CryptoUtils.hashPublicKey(key))
    }
}

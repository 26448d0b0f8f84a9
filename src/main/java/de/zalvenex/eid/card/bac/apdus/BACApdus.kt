package de.zalvenex.eid.card.bac.apdus

import de.zalvenex.eid.card.api.ByteArray
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.eid.card.api.CommandAPDU
import de.zalvenex.eid.card.api.ImmutableByteArray
import de.zalvenex.eid.card.pace.apdus.InvalidSecretException

/** SELECT of the eMRTD application (LDS1, AID A0 00 00 02 47 10 01) by DF name, no FCI. */
class SelectEMRTDApplicationBuilder {
    fun build(): CommandAPDU<Void?> =
        CommandAPDU.noResponse(0x00, 0xA4, 0x04, 0x0C, byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1))
}

/**
 * EXTERNAL AUTHENTICATE of BAC with E_IFD || M_IFD. A chip that rejects the authentication data
 * (6300, 63CX, 6982) gives InvalidSecretException.
 */
class ExternalAuthenticateBuilder {
    private var data = kotlin.ByteArray(0)

    fun data(data: ByteArray) = apply { this.data = data.bytes }

    fun build() = CommandAPDU(0x00, 0x82, 0x00, 0x00, data, 40) { r ->
        if (r.sw == 0x6300 || r.sw and 0xFFF0 == 0x63C0 || r.sw == 0x6982) throw InvalidSecretException(r.sw)
        r.check()
        if (r.data.size != 40) throw CardProcessingException("EXTERNAL AUTHENTICATE response not 40 bytes")
        ExternalAuthenticateResult(r.data)
    }
}

/** The response of EXTERNAL AUTHENTICATE: E_IC (32 bytes) || M_IC (8 bytes). */
class ExternalAuthenticateResult(private val data: kotlin.ByteArray) {
    fun eICC(): ByteArray = ImmutableByteArray.of(data.copyOfRange(0, 32))
    fun mICC(): ByteArray = ImmutableByteArray.of(data.copyOfRange(32, 40))
}

/*
 * Reads the EF.SOD file from a card. It passes EF_SOD_SFI and itself as the handler to FileReader.
 * Unlike EF.COM, the bytes are wrapped in an ASN1InputStream before EFSod.getInstance parses them.
 */
package de.zalvenex.emrtd.reader

import de.zalvenex.eid.card.FileReader
import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.emrtd.asn1.EFSod
import org.bouncycastle.asn1.ASN1InputStream

import java.io.IOException

class EFSodReader(private val card: Card) : FileReader.DataHandler<EFSod> {

    private val fileReader = FileReader(card)

    fun read(): EFSod =
        fileReader.read(EF_SOD_SFI, this)

    /**
     * An IOException from parsing becomes CardProcessingException, and other exceptions propagate
     * unchanged.
     */
    override fun handle(data: ByteArray) = try {
        EFSod.getInstance(ASN1InputStream(data))
    } catch (e: IOException) {
        throw CardProcessingException("Failed to parse EF.SOD", e)
    }

    companion object {
        /**
         * File identifier given to FileReader.read.
         */
        const val EF_SOD_SFI: Byte = 0x1D
    }
}

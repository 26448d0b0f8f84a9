/*
 * Reads the EF.COM file from a card. It passes EF_COM_SFI and itself as the handler to FileReader.
 * It then parses the returned bytes directly with EFCom.getInstance.
 */
package de.zalvenex.emrtd.reader

import de.zalvenex.eid.card.FileReader
import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.emrtd.asn1.EFCom

import java.io.IOException

class EFComReader(private val card: Card) : FileReader.DataHandler<EFCom> {

    private val fileReader = FileReader(card)

    fun read(): EFCom = fileReader.read(EF_COM_SFI, this)

    /**
     * Only an IOException is wrapped, as CardProcessingException.
     */
    override fun handle(data: ByteArray) = try {
        EFCom.getInstance(data)
    } catch (e: IOException) {
        throw CardProcessingException("Failed to parse EF.COM", e)
    }

    companion object {
        /**
         * File identifier given to FileReader.read.
         */
        const val EF_COM_SFI: Byte = 0x1E
    }
}

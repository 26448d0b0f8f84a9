/*
 * Reads one data group file from a card. The read method passes the identifier's number, as a
 * byte, and this object as the data handler to FileReader. Then handle wraps the returned bytes in
 * an ASN1InputStream, builds the result with the identifier's creator and casts it to D.
 */
package de.zalvenex.emrtd.reader

import de.zalvenex.eid.card.FileReader
import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.emrtd.asn1.DataGroup
import de.zalvenex.emrtd.asn1.DataGroupIdentifier
import org.bouncycastle.asn1.ASN1InputStream

import java.io.IOException

open class DataGroupReader<D : DataGroup>(
    card: Card,
    private val dataGroupIdentifier: DataGroupIdentifier
) : FileReader.DataHandler<D> {

    private val fileReader = FileReader(card)

    fun read(): D = fileReader.read(dataGroupIdentifier.dgNumber.toByte(), this)

    override fun handle(data: ByteArray): D {
        return try {
            dataGroupIdentifier.creator.invoke(ASN1InputStream(data)) as D
        } catch (e: IOException) {
            // An IOException from parsing is rethrown as CardProcessingException, and other
            // exceptions pass through.
            throw CardProcessingException("Failed to parse DG1", e)
        }
    }

    companion object {
        /**
         * Returns a reader typed to the DataGroup base type.
         */
        fun getDataGroupReader(dgIdentifier: DataGroupIdentifier, card: Card): DataGroupReader<DataGroup> =
            DataGroupReader(card, dgIdentifier)
    }
}

package de.zalvenex.eid.card.asn1

import org.bouncycastle.asn1.ASN1TaggedObject
import java.io.IOException

object ASN1Utils {
    /** Throws IOException unless the object's tag number is the expected one (the class is not checked). */
    @JvmStatic
    @Throws(IOException::class)
    fun validateTag(obj: ASN1TaggedObject, expectedTagNo: Int) {
        if (obj.tagNo != expectedTagNo) throw IOException("Unexpected tag ${obj.tagNo}, expected $expectedTagNo")
    }
}

package de.zalvenex.emrtd.asn1

import de.zalvenex.eid.card.asn1.ASN1Utils
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1TaggedObject

/**
 * Represents the base class for all data groups.
 * Provides the basis for data group implementations to validate themselves and verify correctness during their instantiation.
 */
abstract class DataGroup(protected val baseObject: ASN1Primitive, val identifier: DataGroupIdentifier) {
    val source: ByteArray

    init {
        val taggedObject = ASN1TaggedObject.getInstance(baseObject)
        // Runs before any subclass init block, so subclasses only parse a base object whose outer
        // tag matches the identifier.
        ASN1Utils.validateTag(taggedObject, identifier.tagId)
        source = baseObject.encoded
    }
}

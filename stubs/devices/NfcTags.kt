// Stand-in for the phone's NFC controller: makes the android.nfc.Tag (technology IsoDep) under which a chip
// stand-in is presented, and carries each IsoDep.transceive of that tag to the chip. Under Robolectric the
// IsoDep shadow ChipIsoDep (beside this file) calls transceive(tag, apdu) here.
package devices

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object NfcTags {
    private val chips = ConcurrentHashMap<BigInteger, Chip>()
    private val ids = AtomicLong(0x04A1B2C3D4E5F0)

    /** Puts the chip on the reader (powered up afresh) and returns the tag the NFC controller reports. */
    fun tag(chip: Chip): Tag {
        chip.reset()
        val id = BigInteger.valueOf(ids.incrementAndGet()).toByteArray()
        chips[BigInteger(id)] = chip
        return Tag.createMockTag(id, intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
    }

    fun chip(tag: Tag): Chip = chips[BigInteger(tag.id)] ?: throw TagLostException("Tag was lost.")

    fun transceive(tag: Tag, apdu: ByteArray): ByteArray = chip(tag).transceive(apdu)
}

// Stand-in part: the NFC tag's IsoDep under Robolectric, a shadow handing each transceive to the chip stand-in
// behind the tag (NfcTags).
package devices

import android.nfc.Tag
import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/** Robolectric shadow of IsoDep: the tag's APDUs go to the chip stand-in behind it (devices.NfcTags). */
@Implements(IsoDep::class)
class ChipIsoDep : ShadowIsoDep() {
    private lateinit var tag: Tag

    @Implementation
    override fun __constructor__(tag: Tag) { this.tag = tag }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray = NfcTags.transceive(tag, data)

    @Implementation
    override fun isExtendedLengthApduSupported() = NfcTags.chip(tag).extendedLengthSupported
}

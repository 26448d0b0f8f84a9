/*
 * Turns NFC tags into cards for the eID code. build() requires an activity, checks the adapter and
 * hands a new provider to reader mode as its callback. Tags arrive on the adapter's callback and
 * are queued. findCard drains that queue on the caller's thread, connects the first IsoDep tag and
 * wraps it. The card maps I/O failures to card-lost or processing errors.
 */
package de.zalvenex.eid.card

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import de.zalvenex.eid.card.api.Card
import de.zalvenex.eid.card.api.CardLostException
import de.zalvenex.eid.card.api.CardProcessingException
import de.zalvenex.eid.card.api.CardProvider
import de.zalvenex.eid.card.api.CommandAPDU
import de.zalvenex.eid.card.api.ResponseAPDU
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Builds a card provider on the activity's NFC adapter: build() switches the adapter to reader mode
 * for the activity, and every IsoDep tag discovered then is handed out as a card.
 */
class CustomAndroidNFCCardProviderBuilder {
    private var activity: Activity? = null
    /**
     * Defaults: a 60 s card search, a 1 s presence check, 5 s per IsoDep exchange and 100 ms queue
     * polls.
     */
    private var searchTimeoutMs = 60_000L
    private var presenceCheckDelayMs = 1_000
    private var isoDepTimeoutMs = 5_000
    private var removalCheckIntervalMs = 100L

    /**
     * Setters return the builder for chaining and check no values.
     */
    fun activity(activity: Activity) = apply { this.activity = activity }
    fun searchTimeoutMs(ms: Long) = apply { searchTimeoutMs = ms }
    fun presenceCheckDelayMs(ms: Int) = apply { presenceCheckDelayMs = ms }
    fun isoDepTimeoutMs(ms: Int) = apply { isoDepTimeoutMs = ms }
    fun removalCheckIntervalMs(ms: Long) = apply { removalCheckIntervalMs = ms }

    /** @throws IOException when the device has no NFC or NFC is switched off */
    @Throws(IOException::class)
    fun build(): CardProvider {
        // A missing activity is an IllegalStateException, not the IOException documented for
        // missing or disabled NFC.
        val activity = activity ?: throw IllegalStateException("No activity set")
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: throw IOException("NFC not available")
        if (!adapter.isEnabled) throw IOException("NFC is switched off")
        val provider = AndroidNFCCardProvider(searchTimeoutMs, isoDepTimeoutMs, removalCheckIntervalMs)
        val extras = Bundle().apply { putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presenceCheckDelayMs) }
        // Only NFC-A and NFC-B tags are reported, and the NDEF check is skipped so the platform
        // does not probe the tag before handing it over.
        adapter.enableReaderMode(
            activity,
            provider,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            extras,
        )
        return provider
    }
}

private class AndroidNFCCardProvider(
    private val searchTimeoutMs: Long,
    private val isoDepTimeoutMs: Int,
    private val pollIntervalMs: Long,
) : CardProvider, NfcAdapter.ReaderCallback {
    /**
     * Unbounded, so offer never blocks the NFC thread; tags discovered before findCard runs stay
     * queued and are tried first.
     */
    private val discovered = LinkedBlockingQueue<Tag>()

    override fun onTagDiscovered(tag: Tag) {
        LOGGER.info("Tag discovered")
        discovered.offer(tag)
    }

    override fun findCard(stop: () -> Boolean): Card? {
        val deadline = System.currentTimeMillis() + searchTimeoutMs
        while (!stop() && System.currentTimeMillis() < deadline) {
            // poll returns null after pollIntervalMs, so stop() and the deadline are rechecked at
            // that interval, about 600 times in the default 60 s.
            val tag = discovered.poll(pollIntervalMs, TimeUnit.MILLISECONDS) ?: continue
            // Tags without IsoDep are skipped.
            val isoDep = IsoDep.get(tag) ?: continue
            try {
                isoDep.connect()
                isoDep.timeout = isoDepTimeoutMs
                return AndroidNFCCard(isoDep)
            } catch (e: IOException) {
                // A failed connect is logged and the search goes on until the deadline.
                LOGGER.info("Could not connect to tag", e)
            }
        }
        return null
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(AndroidNFCCardProvider::class.java)
    }
}

private class AndroidNFCCard(private val isoDep: IsoDep) : Card {
    override fun transmit(command: CommandAPDU<*>): ResponseAPDU = try {
        ResponseAPDU.of(isoDep.transceive(command.encode()))
    } catch (e: TagLostException) {
        throw CardLostException("Tag lost", e)
    } catch (e: IOException) {
        // Other I/O errors count as a lost card only if the connection has dropped.
        if (!isoDep.isConnected) throw CardLostException("Tag lost", e)
        throw CardProcessingException("Transceive failed", e)
    }

    override val isConnected: Boolean get() = isoDep.isConnected
    override val isExtendedLengthSupported: Boolean get() = isoDep.isExtendedLengthApduSupported
}

/*
 * run() turns on NFC for a fresh Robolectric activity, builds the provider, picks the CAN or MRZ
 * context from the type of the first password, starts the process, delivers the chip's tag and
 * waits for the process to end. The callbacks fill states, calls and result, and each password
 * request takes the next password from the queue. Because the dispatcher runs callbacks inline,
 * these lists are written on whatever thread calls back, and the CopyOnWriteArrayList types let
 * the test read them afterwards without extra locking.
 */
package de.zalvenex.emrtd

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import de.zalvenex.eid.callback.CallbackDispatcher
import de.zalvenex.eid.card.CustomAndroidNFCCardProviderBuilder
import de.zalvenex.eid.core.EMRTDProcess
import de.zalvenex.eid.core.api.callbacks.CardStatusCallback
import de.zalvenex.eid.core.api.callbacks.PasswordCallback
import de.zalvenex.eid.core.api.callbacks.PasswordReceiver
import de.zalvenex.eid.core.api.passwords.CardAccessNumber
import de.zalvenex.eid.core.api.passwords.MachineReadableZone
import de.zalvenex.eid.core.api.passwords.UnchangeablePassword
import de.zalvenex.eid.core.api.process.Config
import de.zalvenex.eid.core.api.process.CoreProcess
import devices.Chip
import devices.NfcTags
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Reads a chip stand-in as the library's caller does: the project's NFC card provider on an activity,
 * EMRTDContext.getInstanceWithMRZ/-WithCAN and EMRTDProcess.create; records every callback.
 * Needs the IsoDep shadow devices.ChipIsoDep of the NFC tag stand-in (set in this package's robolectric.properties).
 */
class EmrtdRun(private val chip: Chip, private val config: EMRTDConfig, vararg passwords: UnchangeablePassword) {
    val states = CopyOnWriteArrayList<EMRTDState>()
    val calls = CopyOnWriteArrayList<String>()
    var result: EMRTDResult? = null
    var stopWhenAsked = false
    /**
     * Passwords are used once each, in order. removeFirst throws if the process asks more times
     * than passwords were given.
     */
    private val answers = ArrayDeque(passwords.toList())
    private lateinit var process: CoreProcess

    private val passwordCallback = object : PasswordCallback<UnchangeablePassword> {
        override fun onPasswordRequired(receiver: PasswordReceiver<UnchangeablePassword>) = answer("asked", receiver)
        override fun onPasswordWrong(triesLeft: PasswordCallback.TriesLeft, receiver: PasswordReceiver<UnchangeablePassword>) =
            answer("wrong", receiver)

        private fun answer(call: String, receiver: PasswordReceiver<UnchangeablePassword>) {
            calls += call
            // When stopWhenAsked is set the request is never answered, and process.stop() ends the
            // read instead.
            if (stopWhenAsked) process.stop() else receiver.setPassword(answers.removeFirst())
        }
    }

    private val callbacks = object : EMRTDResultCallback, EMRTDStateCallback, CardStatusCallback {
        override fun onSuccess(result: EMRTDResult) { this@EmrtdRun.result = result; calls += "success" }
        override fun onError() { calls += "error" }
        override fun onStopped() { calls += "stopped" }
        override fun onCardUnrecoverablyLost() { calls += "lost" }
        override fun onNoEMRTDCard() { calls += "noEMRTD" }
        override fun onStateChanged(state: EMRTDState) { states += state }
        // Ordinary card found or lost events are not recorded; only unrecoverable loss becomes a
        // call.
        override fun onCardFound() {}
        override fun onCardLost() {}
    }

    /**
     * One callback object serves both password types. The cast holds only if every queued password
     * has the same type as the first.
     */
    @Suppress("UNCHECKED_CAST")
    fun run(): EmrtdRun {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // NFC is made to exist, the system feature is set and the adapter is enabled before the
        // provider is built from the activity.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        shadowOf(adapter).setEnabled(true)
        val provider = CustomAndroidNFCCardProviderBuilder().activity(activity).searchTimeoutMs(1500)
            .presenceCheckDelayMs(100).isoDepTimeoutMs(1000).removalCheckIntervalMs(20).build()
        // Runs each callback directly on the calling thread, so the calls are recorded in the
        // order they are made.
        val dispatcher = CallbackDispatcher { it.run() }
        // first() throws if no password was passed, so each run needs at least one.
        val context = if (answers.first() is CardAccessNumber) EMRTDContext.getInstanceWithCAN(Config(5000), provider,
            dispatcher, callbacks, callbacks, callbacks, passwordCallback as PasswordCallback<CardAccessNumber>, config)
        else EMRTDContext.getInstanceWithMRZ(Config(5000), provider,
            dispatcher, callbacks, callbacks, callbacks, passwordCallback as PasswordCallback<MachineReadableZone>, config)
        process = EMRTDProcess.create(context)
        process.start()
        // The tag is delivered only after start(), so the process is already waiting for a card.
        shadowOf(adapter).dispatchTagDiscovered(NfcTags.tag(chip))
        // Fails the test if the process has not ended within 60 seconds.
        assertTrue(process.join(60_000))
        return this
    }
}

/*
 * Drives one eID core online authentication at a time. Its events become CoreCommunicatorCallback
 * calls, and its PIN and CAN requests become prompts on the app's AuthenticationCallback. Each
 * startPinAuthenticate creates a fresh CoreCallbacks, records it as runningCallbacks and then
 * starts the process. Calls from any older CoreCallbacks are dropped by an identity check. A
 * secret and its receiver meet in proceed(), and whichever arrives second, the app's secret or the
 * core's request, triggers the handover. stop() clears all of this state, and startPinAuthenticate
 * calls stop() first.
 */
package de.zalvenex.library.api.core

import de.zalvenex.eid.callback.CallbackDispatcher
import de.zalvenex.eid.card.api.CardProvider
import de.zalvenex.eid.core.OnlineAuthenticationProcess
import de.zalvenex.eid.core.api.ProcessFactory
import de.zalvenex.eid.core.api.callbacks.CardStatusCallback
import de.zalvenex.eid.core.api.callbacks.OnlineAuthenticationResultCallback
import de.zalvenex.eid.core.api.callbacks.PasswordCallback
import de.zalvenex.eid.core.api.callbacks.PasswordReceiver
import de.zalvenex.eid.core.api.passwords.CardAccessNumber
import de.zalvenex.eid.core.api.passwords.Password
import de.zalvenex.eid.core.api.passwords.PersonalIdentificationNumber
import de.zalvenex.eid.core.api.process.Config
import de.zalvenex.eid.core.api.process.CoreProcess
import de.zalvenex.eid.core.api.process.OnlineAuthenticationContext
import de.zalvenex.library.api.authentication.AuthenticationCallback
import de.zalvenex.library.api.di.GlobalKodein
import de.zalvenex.library.core.CoreCommunicatorCallback
import de.zalvenex.library.network.model.RefreshAddress
import java.net.URL
import org.kodein.di.instance
import de.zalvenex.eid.core.api.callbacks.AuthenticationCallback as CoreAuthenticationCallback

/**
 * Runs the eID core's online authentication for one TC token URL and hands its events to
 * coreCommunicatorCallback. The PIN and CAN are kept until the core asks for them, and each is
 * handed over once.
 */
class EidCoreCommunicator<T : Password>(private val coreCommunicatorCallback: CoreCommunicatorCallback) {
    /**
     * Resolved lazily through the Kodein delegate on first use, so the global container must be
     * set up before the first startPinAuthenticate.
     */
    private val processFactory: ProcessFactory by GlobalKodein.kodein.instance()

    /**
     * The running core process; null before any start and after stop().
     */
    private var process: CoreProcess? = null
    /**
     * Identity token of the current process's callbacks; ifRunning compares against it, so setting
     * it to null or to a new instance silences every earlier CoreCallbacks.
     */
    private var runningCallbacks: CoreCallbacks? = null
    /**
     * Receives onPinWrong and onCanRequired; stop() and therefore startPinAuthenticate clear it,
     * so it must be set after each start.
     */
    private var passwordHandlingCallback: AuthenticationCallback? = null
    /**
     * PIN waiting for the core's request; proceed() hands it over only when it is a
     * PersonalIdentificationNumber.
     */
    private var password: T? = null
    /**
     * CAN waiting for the core's request; while it is set, the first CAN request raises no
     * onCanRequired.
     */
    private var can: CardAccessNumber? = null
    /**
     * Set when the core asks for the PIN, cleared as soon as proceed() hands the PIN over.
     */
    private var pinReceiver: PasswordReceiver<PersonalIdentificationNumber>? = null
    /**
     * Set when the core asks for the CAN, cleared as soon as proceed() hands the CAN over.
     */
    private var canReceiver: PasswordReceiver<CardAccessNumber>? = null

    /**
     * Set by ProgressCalculator; a state without a percentage reports no progress.
     */
    internal var progressForState: (CoreAuthenticationCallback.State) -> Int? = { null }

    /**
     * Stops a process still running from an earlier start. Every callback arrives through
     * callbackDispatcher.
     */
    fun startPinAuthenticate(tcTokenUrl: URL, cardProvider: CardProvider, callbackDispatcher: CallbackDispatcher) {
        // This also clears the PIN, CAN, receivers and passwordHandlingCallback, so those must be
        // supplied after this call, not before.
        stop()
        // A new instance per start; its identity is what ifRunning checks.
        val callbacks = CoreCallbacks()
        // The one CoreCallbacks object fills three callback slots of the context, with its
        // pinCallback and canCallback as the password callbacks.
        val context = OnlineAuthenticationContext(
            Config(), tcTokenUrl, cardProvider, callbackDispatcher,
            callbacks, callbacks, callbacks.pinCallback, callbacks.canCallback, callbacks
        )
        // Recorded before start(), so callbacks the process makes right away already pass
        // ifRunning.
        runningCallbacks = callbacks
        // The created process is started at once and kept so that stop() can end it.
        process = processFactory.createProcess(context) { OnlineAuthenticationProcess(it, context) }.also { it.start() }
    }

    fun setPasswordHandlingCallback(callback: AuthenticationCallback) {
        passwordHandlingCallback = callback
    }

    fun setPasswordAndProceedIfPossible(password: T) {
        // Overwrites a PIN not yet handed over; it is passed on now only if the core is already
        // waiting for it.
        this.password = password
        proceed()
    }

    fun setCanForRemoteIdent(can: CardAccessNumber) {
        // Stored even with no CAN request pending, so a later request is answered at once without
        // prompting the app.
        this.can = can
        proceed()
    }

    fun stop() {
        // Cleared before the process is stopped, so callbacks made while it stops are ignored.
        runningCallbacks = null
        // The safe call skips this when no process exists, so stop() may be called any number of
        // times.
        process?.stop()
        process = null
        passwordHandlingCallback = null
        password = null
        can = null
        pinReceiver = null
        canReceiver = null
    }

    /**
     * Hands each secret to its receiver only when both are present; with one side missing it does
     * nothing. It is called both when the app supplies a secret and when the core asks, so the
     * order of those two events does not matter.
     */
    private fun proceed() {
        // Any T other than PersonalIdentificationNumber yields null here and is never handed over.
        val pin = password as? PersonalIdentificationNumber
        // Local copies allow the smart cast and keep the values fixed if the fields change during
        // setPassword.
        val pinReceiver = pinReceiver
        if (pin != null && pinReceiver != null) {
            // Both slots are cleared before setPassword. A wrong-PIN callback arriving during that
            // call can then store its new receiver without it being wiped. Because the rejected
            // PIN is dropped, it is never resent.
            this.pinReceiver = null
            password = null
            pinReceiver.setPassword(pin)
        }
        val can = can
        val canReceiver = canReceiver
        if (can != null && canReceiver != null) {
            // Same clear-then-hand-over order as for the PIN.
            this.canReceiver = null
            this.can = null
            canReceiver.setPassword(can)
        }
    }

    /**
     * The callbacks of one process; once another process is started or stop() is called, their
     * calls are ignored.
     */
    private inner class CoreCallbacks : CardStatusCallback, CoreAuthenticationCallback, OnlineAuthenticationResultCallback {
        private fun ifRunning(block: () -> Unit) {
            // Compared by identity, so only the instance recorded at the latest start acts.
            if (runningCallbacks === this) block()
        }

        val pinCallback = object : PasswordCallback<PersonalIdentificationNumber> {
            // Stores the receiver and answers at once if the app already gave a PIN; otherwise it
            // waits for setPasswordAndProceedIfPossible.
            override fun onPasswordRequired(receiver: PasswordReceiver<PersonalIdentificationNumber>) = ifRunning {
                pinReceiver = receiver
                proceed()
            }

            override fun onPasswordWrong(
                triesLeft: PasswordCallback.TriesLeft,
                receiver: PasswordReceiver<PersonalIdentificationNumber>
            ) = ifRunning {
                // The rejected PIN was cleared at handover, so proceed() only answers if the app
                // set a new PIN in the meantime. Otherwise the receiver waits for the app's reply
                // to onPinWrong.
                pinReceiver = receiver
                passwordHandlingCallback?.onPinWrong(triesLeft.count)
                proceed()
            }
        }

        val canCallback = object : PasswordCallback<CardAccessNumber> {
            // onCanRequired is raised only when no CAN is stored, so a CAN set earlier through
            // setCanForRemoteIdent is handed over without a prompt.
            override fun onPasswordRequired(receiver: PasswordReceiver<CardAccessNumber>) = ifRunning {
                canReceiver = receiver
                if (can == null) passwordHandlingCallback?.onCanRequired()
                proceed()
            }

            // Unlike the first request, this always prompts and does not call proceed(), so the
            // new receiver is answered by the next setCanForRemoteIdent.
            override fun onPasswordWrong(triesLeft: PasswordCallback.TriesLeft, receiver: PasswordReceiver<CardAccessNumber>) = ifRunning {
                canReceiver = receiver
                passwordHandlingCallback?.onCanRequired()
            }
        }

        override fun onCertificateDescription(certificateInfo: Map<String, String>, requestedData: List<String>) = ifRunning {
            // The map is copied into a HashMap and the list into an array, the types
            // CoreCommunicatorCallback takes.
            coreCommunicatorCallback.onChatAndCertAvailable(HashMap(certificateInfo), requestedData.toTypedArray())
        }

        override fun onStateChanged(state: CoreAuthenticationCallback.State) = ifRunning {
            // The default progressForState returns null for every state, so no progress is
            // reported until ProgressCalculator sets it; a state mapped to 40 then reports 40.
            progressForState(state)?.let { coreCommunicatorCallback.onProgressChanged(it) }
        }

        override fun onCardFound() = ifRunning { coreCommunicatorCallback.onEidCardFound() }

        override fun onCardLost() = ifRunning { coreCommunicatorCallback.onEidCardLost() }

        override fun onRefreshAddress(refreshAddress: URL, documentSignerNumber: Int?) = ifRunning {
            // The URL is wrapped in RefreshAddress; the signer number is passed on as given, null
            // included.
            coreCommunicatorCallback.onRefreshAddressDetermined(RefreshAddress(refreshAddress), documentSignerNumber)
        }

        /**
         * Each card or core failure maps to its own CoreCommunicatorCallback method, and only
         * while this process is current.
         */
        override fun onWrongCard() = ifRunning { coreCommunicatorCallback.onWrongCard() }

        override fun onCardBlocked() = ifRunning { coreCommunicatorCallback.onCardBlockedError() }

        override fun onCardDeactivated() = ifRunning { coreCommunicatorCallback.onCardDeactivated() }

        override fun onCardPermanentlyLost() = ifRunning { coreCommunicatorCallback.onEidCardPermanentlyLostError() }

        override fun onConnectionTimeout() = ifRunning { coreCommunicatorCallback.onConnectionTimeout() }

        override fun onExtendedLengthUnsupported() = ifRunning { coreCommunicatorCallback.onElNotSupportedError() }

        /**
         * A general core error reaches the app layer as onCorePaosError.
         */
        override fun onError() = ifRunning { coreCommunicatorCallback.onCorePaosError() }

        /**
         * Stopping raises nothing further, whether this process is current or not.
         */
        override fun onStopped() {
        }
    }
}

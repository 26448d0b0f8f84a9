/*
 * Wraps each of the app's callback interfaces in an object that forwards every call, arguments
 * unchanged, inside dispatcher.dispatch. There is one wrap function per interface. Each returns an
 * anonymous implementation that holds the dispatcher and the app's callback and keeps no other
 * state. Which thread finally runs the app's code is decided by the dispatcher passed in.
 */
package de.zalvenex.library.api.util

import de.zalvenex.eid.callback.CallbackDispatcher
import de.zalvenex.library.api.CheckFailedReason
import de.zalvenex.library.api.RequiredData
import de.zalvenex.library.api.StartOnlyBackendCallback
import de.zalvenex.library.api.StartOnlyBackendTerminationReason
import de.zalvenex.library.api.TransactionInfo
import de.zalvenex.library.api.UploadAdditionalDataTerminationReason
import de.zalvenex.library.api.UploadDocumentsError
import de.zalvenex.library.api.UploadTerminationReason
import de.zalvenex.library.api.analytics.AnalyticsCallback
import de.zalvenex.library.api.analytics.EventData
import de.zalvenex.library.api.authentication.AdditionalDataCallback
import de.zalvenex.library.api.authentication.AuthenticationCallback
import de.zalvenex.library.api.authentication.DocumentsCallback
import de.zalvenex.library.api.authentication.PinTerminationReason
import de.zalvenex.library.api.authentication.StartCallback
import de.zalvenex.library.api.authentication.StartTerminationReason
import de.zalvenex.library.api.authentication.document.DocumentBuilder
import java.util.HashMap

/**
 * Wraps the app's callbacks so that every call reaches them through the dispatcher, that is on the
 * main thread.
 */
internal object MainThreadSwitcher {
    /**
     * Arguments are passed on by reference. If the dispatcher defers the block, the app sees the
     * HashMap and array as they are when the block runs, not as they were when it was queued.
     */
    fun wrapStartCallsInMainThread(dispatcher: CallbackDispatcher, cb: StartCallback) = object : StartCallback {
        override fun onSuccess(businessUseCase: String, certificateInfo: HashMap<String, String>, dataToBeRead: Array<String>) =
            dispatcher.dispatch { cb.onSuccess(businessUseCase, certificateInfo, dataToBeRead) }

        override fun onProcessTerminated(reason: StartTerminationReason) = dispatcher.dispatch { cb.onProcessTerminated(reason) }

        override fun onConnectionTimeout() = dispatcher.dispatch { cb.onConnectionTimeout() }
    }

    /**
     * Forwards all twelve methods, the inherited onConnectionTimeout included, each in its own
     * dispatch. A method added to AuthenticationCallback must be added here too, or this object
     * expression does not compile.
     */
    fun wrapAuthenticationCallsInMainThread(dispatcher: CallbackDispatcher, cb: AuthenticationCallback) = object : AuthenticationCallback {
        override fun onEidCardFound() = dispatcher.dispatch { cb.onEidCardFound() }

        override fun onEidCardLost() = dispatcher.dispatch { cb.onEidCardLost() }

        override fun onEidCardCheckFailed(reason: CheckFailedReason) = dispatcher.dispatch { cb.onEidCardCheckFailed(reason) }

        override fun onAuthenticationProgress(progress: Int) = dispatcher.dispatch { cb.onAuthenticationProgress(progress) }

        override fun onAdditionalDataRequired(requiredData: RequiredData) = dispatcher.dispatch { cb.onAdditionalDataRequired(requiredData) }

        override fun onImagesRequired(documentBuilder: DocumentBuilder) = dispatcher.dispatch { cb.onImagesRequired(documentBuilder) }

        override fun onReturnUrl(returnUrl: String) = dispatcher.dispatch { cb.onReturnUrl(returnUrl) }

        override fun onSuccess(resultToken: String) = dispatcher.dispatch { cb.onSuccess(resultToken) }

        override fun onProcessTerminated(reason: PinTerminationReason) = dispatcher.dispatch { cb.onProcessTerminated(reason) }

        // The count arrives as a plain Int, as EidCoreCommunicator takes it from the core's
        // TriesLeft.
        override fun onPinWrong(triesLeft: Int) = dispatcher.dispatch { cb.onPinWrong(triesLeft) }

        override fun onCanRequired() = dispatcher.dispatch { cb.onCanRequired() }

        override fun onConnectionTimeout() = dispatcher.dispatch { cb.onConnectionTimeout() }
    }

    /**
     * Forwards all five methods of the additional-data callback, the timeout included, each in its
     * own dispatch; the DocumentBuilder is passed on as the same object.
     */
    fun wrapAdditionalDataCallsInMainThread(dispatcher: CallbackDispatcher, cb: AdditionalDataCallback) = object : AdditionalDataCallback {
        override fun onImagesRequired(documentBuilder: DocumentBuilder) = dispatcher.dispatch { cb.onImagesRequired(documentBuilder) }

        override fun onReturnUrl(returnUrl: String) = dispatcher.dispatch { cb.onReturnUrl(returnUrl) }

        override fun onSuccess(resultToken: String) = dispatcher.dispatch { cb.onSuccess(resultToken) }

        override fun onProcessTerminated(reason: UploadAdditionalDataTerminationReason) =
            dispatcher.dispatch { cb.onProcessTerminated(reason) }

        override fun onConnectionTimeout() = dispatcher.dispatch { cb.onConnectionTimeout() }
    }

    /**
     * Forwards all six methods of the document upload callback. Each progress value, error and
     * termination is dispatched on its own, so frequent progress calls mean one dispatch each.
     */
    fun wrapUploadDocumentsCallsInMainThread(dispatcher: CallbackDispatcher, cb: DocumentsCallback) = object : DocumentsCallback {
        override fun onUploadProgress(progress: Int) = dispatcher.dispatch { cb.onUploadProgress(progress) }

        override fun onReturnUrl(returnUrl: String) = dispatcher.dispatch { cb.onReturnUrl(returnUrl) }

        override fun onSuccess(resultToken: String) = dispatcher.dispatch { cb.onSuccess(resultToken) }

        override fun onError(error: UploadDocumentsError) = dispatcher.dispatch { cb.onError(error) }

        override fun onProcessTerminated(reason: UploadTerminationReason) = dispatcher.dispatch { cb.onProcessTerminated(reason) }

        override fun onConnectionTimeout() = dispatcher.dispatch { cb.onConnectionTimeout() }
    }

    /**
     * Forwards all three methods; a null transactionInfo is passed on as null.
     */
    fun wrapStartOnlyBackendCallbackCallsInMainThread(dispatcher: CallbackDispatcher, cb: StartOnlyBackendCallback) =
        object : StartOnlyBackendCallback {
            override fun onSuccess(transactionInfo: TransactionInfo?) = dispatcher.dispatch { cb.onSuccess(transactionInfo) }

            override fun onProcessTerminated(terminationReason: StartOnlyBackendTerminationReason) =
                dispatcher.dispatch { cb.onProcessTerminated(terminationReason) }

            override fun onConnectionTimeout() = dispatcher.dispatch { cb.onConnectionTimeout() }
        }

    /**
     * Each event is its own dispatch, so analytics reach the app on the same dispatcher as the
     * flow callbacks.
     */
    fun wrapAnalyticsCallbackCallsInMainThread(dispatcher: CallbackDispatcher, cb: AnalyticsCallback) = object : AnalyticsCallback {
        override fun onEvent(eventData: EventData) = dispatcher.dispatch { cb.onEvent(eventData) }
    }
}

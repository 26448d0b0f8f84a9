/*
 * Declares the Kodein module named "basic" that wires the NFC card provider factory, the callback
 * dispatcher, a coroutine scope and the process factory; provider bindings build a new object on
 * each lookup, while singletons build one object that is shared.
 */
package de.zalvenex.library.api.di

import de.zalvenex.eid.callback.AndroidCallbackDispatcher
import de.zalvenex.eid.callback.CallbackDispatcher
import de.zalvenex.eid.core.api.FactoryProvider
import de.zalvenex.eid.core.api.ProcessFactory
import de.zalvenex.library.api.core.CardProviderFactory
import de.zalvenex.library.api.nfc.AndroidNfcCardProviderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.bindSingleton
import java.util.concurrent.Executors

const val BASIC_MODULE_NAME = "basic"

fun basicModule(): DI.Module {
    return DI.Module(BASIC_MODULE_NAME) {
        bindProvider<CardProviderFactory> {
            AndroidNfcCardProviderFactory()
        }
        // As a singleton, every lookup gets the same dispatcher.
        bindSingleton<CallbackDispatcher> {
            AndroidCallbackDispatcher()
        }
        // Shared scope backed by a single worker thread
        bindSingleton<CoroutineScope> {
            val service = Executors.newSingleThreadExecutor()
            // Coroutines launched in this scope run one at a time on that thread.
            CoroutineScope(service.asCoroutineDispatcher())
        }
        bindProvider<ProcessFactory> {
            // As a provider, each lookup calls the factory method again.
            FactoryProvider.createProcessFactory()
        }
    }
}

/*
 * Builds a Kodein module that supplies an EidCoreCommunicator for one password type, passing it
 * the callback given to the builder.
 */
package de.zalvenex.library.api.di

import de.zalvenex.eid.core.api.passwords.Password
import de.zalvenex.library.api.core.EidCoreCommunicator
import de.zalvenex.library.core.CoreCommunicatorCallback
import org.kodein.di.DI
import org.kodein.di.bindProvider

/**
 * Reified T puts the password type into the binding key, and each lookup creates a new
 * communicator sharing the same callback.
 */
inline fun <reified T : Password> getEidCoreCommunicatorModule(coreCommunicatorCallback: CoreCommunicatorCallback): DI.Module {
    return DI.Module("eidCoreCommunicator") {
        bindProvider<EidCoreCommunicator<T>> {
            EidCoreCommunicator(coreCommunicatorCallback)
        }
    }
}

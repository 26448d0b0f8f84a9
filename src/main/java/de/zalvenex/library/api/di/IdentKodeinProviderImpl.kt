/*
 * Builds the dependency container for a PIN-based identification flow and publishes it through
 * GlobalKodein. setup must run first. It assembles the base modules into identBaseDi, then wraps
 * that in a new container that is stored globally and returned. extendWithModules then layers
 * extra modules over the current global container, and those modules may override existing
 * bindings.
 */
package de.zalvenex.library.api.di

import de.zalvenex.eid.core.api.passwords.PersonalIdentificationNumber
import de.zalvenex.library.api.ZalvenexAuthenticationLibraryConfig
import de.zalvenex.library.api.core.EidCoreCommunicator
import de.zalvenex.library.api.network.BackendCommunicatorImpl
import de.zalvenex.library.core.CoreCommunicatorCallback
import de.zalvenex.library.di.KodeinProvider
import org.kodein.di.DI
import org.kodein.di.bindSingleton

internal class IdentKodeinProviderImpl : KodeinProvider {

    /**
     * Holds the container built by setup; lateinit, so reading it before setup throws.
     */
    private lateinit var identBaseDi: DI

    override fun setup(
        aalConfig: ZalvenexAuthenticationLibraryConfig,
        coreCommunicatorCallback: CoreCommunicatorCallback
    ): DI {
        identBaseDi = DI {
            importOnce(basicModule())
            import(backendModule(aalConfig, BackendCommunicatorImpl.Companion.EidAccessType.PIN), allowOverride = true)
            import(getApplicationModule(aalConfig.activity))
            import(eidProgressCalculatorModule<PersonalIdentificationNumber>())
            import(DI.Module("eidCoreCommunicator") {
                // Singleton binding, so the progress calculator observes the communicator AuthenticationImpl drives.
                bindSingleton<EidCoreCommunicator<PersonalIdentificationNumber>> {
                    EidCoreCommunicator(coreCommunicatorCallback)
                }
            })
        }
        // The global container extends the base one, so later extensions rebuild on top without
        // touching identBaseDi.
        GlobalKodein.kodein = DI {
            extend(identBaseDi)
        }
        return GlobalKodein.kodein
    }

    override fun extendWithModules(vararg modules: DI.Module) {
        GlobalKodein.kodein = DI {
            // Each call wraps the previous global container, so added modules accumulate across
            // calls.
            extend(GlobalKodein.kodein)
            modules.forEach { importOnce(it, allowOverride = true) }
        }
    }
}

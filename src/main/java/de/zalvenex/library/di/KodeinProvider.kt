/*
 * Builds the Kodein container from the library config and core callback, and lets further modules
 * be added later.
 */
package de.zalvenex.library.di

import de.zalvenex.library.api.ZalvenexAuthenticationLibraryConfig
import de.zalvenex.library.core.CoreCommunicatorCallback
import org.kodein.di.DI

interface KodeinProvider {
    fun setup(aalConfig: ZalvenexAuthenticationLibraryConfig, coreCommunicatorCallback: CoreCommunicatorCallback): DI

    fun extendWithModules(vararg modules: DI.Module)
}

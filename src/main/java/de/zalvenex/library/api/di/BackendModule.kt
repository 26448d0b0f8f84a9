/*
 * Builds the DI module that supplies one shared BackendCommunicator, configured with the library
 * endpoint, certificate hashes, eID access type and device user agent info. The communicator is
 * created lazily on first request and then reused.
 */
package de.zalvenex.library.api.di

import de.zalvenex.library.api.ZalvenexAuthenticationLibraryConfig
import de.zalvenex.library.api.network.BackendCommunicatorImpl
import de.zalvenex.library.api.network.UserAgentInfo
import de.zalvenex.library.network.BackendCommunicator
import org.kodein.di.DI
import org.kodein.di.bindSingleton

internal const val BACKEND_MODULE_NAME = "backendCommunicator"

internal fun backendModule(
    aalConfig: ZalvenexAuthenticationLibraryConfig,
    eidAccessType: BackendCommunicatorImpl.Companion.EidAccessType
) = DI.Module(BACKEND_MODULE_NAME) {
    // The user agent info is read from the configured activity when the module definition runs,
    // before any communicator is requested.
    val userAgentInfo = UserAgentInfo.getDeviceInfo(aalConfig.activity)
    bindSingleton<BackendCommunicator> {
        BackendCommunicatorImpl(
            aalConfig.endpoint,
            aalConfig.certHashes,
            eidAccessType,
            userAgentInfo
        )
    }
}

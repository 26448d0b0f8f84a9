package de.zalvenex.library.api

import android.app.Activity
import java.net.URL

/**
 * endpoint must end in "/", because the backend paths are appended to it as they are. A "*" in
 * certHashes turns certificate pinning off.
 */
data class ZalvenexAuthenticationLibraryConfig(
    val activity: Activity,
    val endpoint: URL,
    val certHashes: List<String>
)

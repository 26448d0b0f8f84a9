package de.zalvenex.library.api.authentication

/**
 * The app's callbacks of the running session, already wrapped for the main thread.
 */
internal class CustomerCallbacksWrapper {
    var startCallback: StartCallback? = null
    var authenticationCallback: AuthenticationCallback? = null
}

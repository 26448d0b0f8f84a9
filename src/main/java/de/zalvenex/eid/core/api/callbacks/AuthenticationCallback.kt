package de.zalvenex.eid.core.api.callbacks

/**
 * Progress of an online authentication with an eID server.
 */
interface AuthenticationCallback {
    fun onStateChanged(state: State)

    /** What the eID server's certificate says about the service, and the data it asks to read; told before the PIN is asked. */
    fun onCertificateDescription(certificateInfo: Map<String, String>, requestedData: List<String>)

    enum class State {
        PACE_COMPLETED,
        TA_COMPLETED,
        CA_COMPLETED,
        TRANSMITTED,
        PAOS_COMPLETED,
        REFRESHADDRESS_VALIDATED,
    }
}

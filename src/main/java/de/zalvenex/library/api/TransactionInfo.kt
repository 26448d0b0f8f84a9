package de.zalvenex.library.api

/**
 * What the backend tells about the service provider's transaction, as handed to the app.
 */
data class TransactionInfo(
    val businessUseCase: String,
    val displayName: String?,
    val organization: String?,
    val logoUrl: String?,
    val darkModeLogoUrl: String?,
    val contactName: String?,
    val contactEmail: String?
)

/*
 * Says where user input is allowed: for all documents, for none, or for all except the listed
 * documents.
 */
package de.zalvenex.library.network

sealed class UserInputFeatureMode {
    object AllowedForAllDocuments : UserInputFeatureMode()
    object ForbiddenForAllDocuments : UserInputFeatureMode()
    data class AllowedButForbiddenForSomeDocuments(val disableUserEntryForDocuments: List<String>) :
        UserInputFeatureMode()
}

/*
 * Whether reading the document's chip is allowed, required or disabled.
 */
package de.zalvenex.library.network.model.features

enum class ChipMode {
    ALLOWED,
    REQUIRED,
    DISABLED
}

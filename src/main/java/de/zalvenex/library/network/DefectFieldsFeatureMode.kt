/*
 * The defect-fields feature is disabled, or enabled with or without user entry.
 */
package de.zalvenex.library.network

enum class DefectFieldsFeatureMode {
    DISABLED,
    WITH_USER_ENTRY,
    WITHOUT_USER_ENTRY
}

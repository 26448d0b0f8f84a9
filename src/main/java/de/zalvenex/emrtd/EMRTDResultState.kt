/*
 * How a part of an eMRTD read ended.
 */
package de.zalvenex.emrtd

enum class EMRTDResultState {
    SKIPPED,
    SUCCESSFUL,
    FAILED,
}

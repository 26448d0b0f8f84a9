package de.zalvenex.emrtd

/**
 * SKIP: not done; OPTIONAL: done, a failure is tolerated; MANDATORY: done, a failure ends the read.
 */
enum class EMRTDConfigOption {
    SKIP,
    OPTIONAL,
    MANDATORY,
}

package de.zalvenex.emrtd.chipaccess

import de.zalvenex.eid.card.sm.SMAdapter

/**
 * Holds the secure messaging adapter, with bacUsed true only after a successful BAC.
 */
data class ChipAccessStepResult(
    val smAdapter: SMAdapter,
    val bacUsed: Boolean,
)

package de.zalvenex.library.core

import de.zalvenex.eid.core.api.callbacks.AuthenticationCallback
import de.zalvenex.eid.core.api.passwords.Password
import de.zalvenex.library.api.core.EidCoreCommunicator

/**
 * Turns the eID core's steps into the percentages reported through onProgressChanged. States
 * missing from progressByState report nothing.
 */
internal class ProgressCalculator<T : Password>(
    private val communicator: EidCoreCommunicator<T>,
    private val progressByState: Map<AuthenticationCallback.State, Int>
) {
    fun start() {
        communicator.progressForState = { state -> progressByState[state] }
    }
}

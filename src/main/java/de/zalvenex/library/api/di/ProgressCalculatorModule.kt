/*
 * Defines a container module that creates a ProgressCalculator from the EidCoreCommunicator of one
 * password type, plus a table mapping authentication states to percentages.
 */
package de.zalvenex.library.api.di

import de.zalvenex.eid.core.api.callbacks.AuthenticationCallback
import de.zalvenex.eid.core.api.passwords.Password
import de.zalvenex.library.api.core.EidCoreCommunicator
import de.zalvenex.library.core.ProgressCalculator
import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.instance

/**
 * Module name, shared with any code that looks it up.
 */
const val PROGRESS_MODULE_NAME = "eidProgressCalculator"

/**
 * Inline and reified so that instance<EidCoreCommunicator<T>>() resolves the binding for the
 * concrete type, such as PersonalIdentificationNumber in setup.
 */
internal inline fun <reified T : Password> eidProgressCalculatorModule() = DI.Module(PROGRESS_MODULE_NAME) {
    // A provider binding, so every retrieval creates a fresh ProgressCalculator.
    bindProvider {
        // Progress percentage reached at each authentication state
        ProgressCalculator(
            instance<EidCoreCommunicator<T>>(),
            mapOf(
                AuthenticationCallback.State.PACE_COMPLETED to 31,
                AuthenticationCallback.State.TA_COMPLETED to 46,
                AuthenticationCallback.State.CA_COMPLETED to 55,
                AuthenticationCallback.State.TRANSMITTED to 76,
                AuthenticationCallback.State.PAOS_COMPLETED to 79,
                AuthenticationCallback.State.REFRESHADDRESS_VALIDATED to 86
            )
        )
    }
}

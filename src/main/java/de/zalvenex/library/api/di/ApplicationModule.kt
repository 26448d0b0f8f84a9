/*
 * Binds the application context of the given Context as a singleton Context in its own DI module.
 */
package de.zalvenex.library.api.di

import android.content.Context
import org.kodein.di.DI
import org.kodein.di.bindSingleton

internal fun getApplicationModule(context: Context) = DI.Module(APPLICATION_MODULE_NAME) {
    bindSingleton<Context> { context.applicationContext }
}

private const val APPLICATION_MODULE_NAME = "applicationContext"

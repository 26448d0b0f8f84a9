/*
 * Defines a DI module named "analytics" whose provider builds a new Analytics around the given
 * callback on each retrieval.
 */
package de.zalvenex.library.api.di

import de.zalvenex.library.api.analytics.AnalyticsCallback
import de.zalvenex.library.util.Analytics
import org.kodein.di.DI
import org.kodein.di.bindProvider

internal fun analyticsModule(analyticsCallback: AnalyticsCallback?) = DI.Module("analytics") {
    bindProvider { Analytics(analyticsCallback) }
}

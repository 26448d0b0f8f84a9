/*
 * Holds one process-wide DI container built from the basic module, and because it is a var it can
 * be replaced.
 */
package de.zalvenex.library.api.di

import org.kodein.di.DI

internal object GlobalKodein {
    var kodein: DI = DI {
        import(basicModule())
    }
}

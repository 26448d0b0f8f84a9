/*
 * Holds a value or nothing, with null marking absence, so of takes only non-null values and empty
 * is always absent.
 */
package de.zalvenex.eid.core.support

/**
 * A value that may be absent.
 */
class Optional<out T> private constructor(private val value: T?) {
    val isPresent: Boolean get() = value != null

    fun get(): T = value ?: throw NoSuchElementException("No value present")

    /**
     * other is built by the caller even when a value is present.
     */
    fun orElse(other: @UnsafeVariance T): T = value ?: other

    companion object {
        @JvmStatic
        fun <T : Any> of(value: T): Optional<T> = Optional(value)

        @JvmStatic
        fun <T> empty(): Optional<T> = Optional(null)
    }
}

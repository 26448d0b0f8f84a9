package de.zalvenex.eid.core.support

fun interface Supplier<T> {
    fun get(): T
}

/** A supplier whose get may throw E. */
fun interface ThrowingSupplier<T, E : Exception> {
    @Throws(Exception::class)
    fun get(): T
}

/*
 * Hands out SLF4J loggers named after the given class for library-internal use.
 */
package de.zalvenex.library

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object LogUtil {
    fun getLogger(clazz: Class<*>): Logger = LoggerFactory.getLogger(clazz)
}

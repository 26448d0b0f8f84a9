/*
 * Reports whether any file named like an su or Magisk binary exists in a fixed list of
 * directories, extended by each entry of the PATH environment variable. Each public check walks
 * its list of names in order and stops at the first name found in at least one search directory.
 * Every directory holding a name is logged as a warning. Any exception raised while probing a name
 * is logged, and that name counts as not found. The combined directory set is built lazily and
 * cached only when PATH was present and non-empty.
 */
package com.ixrevan.sns.internal.util.root

import com.ixrevan.sns.internal.log.Loggers
import java.io.File

internal class RootChecker {

    private val rootPaths: Array<String> = arrayOf(
        "/data/local/",
        "/data/local/bin/",
        "/data/local/xbin/",
        "/sbin/",
        "/su/bin/",
        "/system/bin/",
        "/system/bin/.ext/",
        "/system/bin/failsafe/",
        "/system/sd/xbin/",
        "/system/usr/we-need-root/",
        "/system/xbin/",
        "/cache/",
        "/data/",
        "/dev/",
        "/debug_ramdisk/"
    )

    private val suBinaryNames: Array<String> = arrayOf(
        "su",
        "Superuser",
        "superuser"
    )

    private val magiskBinaryNames: Array<String> = arrayOf(
        "magisk",
        "magiskpolicy",
        "magisk32",
        "magisk64",
        "magiskhide",
        "magiskinit"
    )

    fun hasMagiskBinary(): Boolean {
        return magiskBinaryNames.find { it.checkBinary() } != null
    }

    fun hasSuBinary(): Boolean {
        return suBinaryNames.find { it.checkBinary() } != null
    }

    // Search paths are cached once a non-empty PATH has been read
    private var searchPathCache: Set<String>? = null

    private fun getSearchPaths(): Set<String> {
        // Once a non-empty PATH has been merged, later calls reuse that set and never read PATH
        // again.
        searchPathCache?.let { return it }
        val searchPath = rootPaths.toMutableSet()
        System.getenv("PATH")?.let { path ->
            if (path.isNotEmpty()) {
                for (pathEntry in path.split(":")) {
                    // Adds a trailing slash so the entry matches the slashed form in rootPaths;
                    // for example "/system/bin" becomes "/system/bin/" and is not added a second
                    // time.
                    val pathSlashed = pathEntry + if (pathEntry.endsWith("/")) "" else "/"
                    if (searchPath.contains(pathSlashed).not()) {
                        searchPath.add(pathSlashed)
                    }
                }
            } else {
                // Returning here skips the cache, so the next call reads PATH again.
                return searchPath
            }
        } ?: return searchPath
        return searchPath.also { searchPathCache = it }
    }

    /**
     * Find binary in /system/bin, /system/xbin.. paths and returns true is was found
     */
    private fun String.findBinary(): Boolean {
        var found = false
        // Does not stop at the first hit, so every directory holding the name is logged.
        getSearchPaths().forEach { directory ->
            val file = File(directory, this)
            if (file.isAccessible()) {
                found = true
                Loggers.logger.w("SNSRootChecker", "Binary found: $directory$this")
            }
        }
        return found
    }

    private fun String.checkBinary(): Boolean {
        return try {
            findBinary()
        } catch (e: Exception) {
            Loggers.logger.e("SNSRootChecker", "Failed to check for root", e)
            false
        }
    }

    private fun File.isAccessible(): Boolean {
        // A single true check is enough, and the remaining checks are short-circuited.
        return exists() || canRead() || canWrite() || length() > 0L
    }
}

/*
 * Checks that RootChecker.hasMagiskBinary reports a file named magiskpolicy placed in a PATH
 * folder and logs exactly one warning with its path, and that it returns false and logs nothing
 * when no such file exists. The file is deleted in a finally block so that it cannot leak into the
 * other test.
 */
package com.ixrevan.sns.internal.util.root

import android.util.Log
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RootCheckerTest {

    // The build puts this folder on the tests' PATH.
    private val pathFolder = File(System.getenv("PATH")!!.split(":").first { it.endsWith("test-path") })

    @Test
    fun binaryInAPathFolderIsFoundAndLogged() {
        // mkdirs is needed because the folder on PATH may not exist on disk yet.
        pathFolder.mkdirs()
        val binary = File(pathFolder, "magiskpolicy")
        binary.writeText("#!/bin/sh\n")
        try {
            assertTrue(RootChecker().hasMagiskBinary())
            val hits = ShadowLog.getLogsForTag("SNSRootChecker")
            assertEquals(1, hits.size)
            assertEquals(Log.WARN, hits[0].type)
            // The expected text uses File.toString, so it is the folder path as split from PATH,
            // then a slash and the file name.
            assertEquals("Binary found: $pathFolder/magiskpolicy", hits[0].msg)
        } finally {
            binary.delete()
        }
    }

    @Test
    fun noBinaryFound() {
        assertFalse(RootChecker().hasMagiskBinary())
        assertTrue(ShadowLog.getLogsForTag("SNSRootChecker").isEmpty())
    }
}

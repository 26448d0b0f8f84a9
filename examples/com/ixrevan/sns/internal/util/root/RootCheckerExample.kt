package com.ixrevan.sns.internal.util.root

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Example: asks the root checker about su and Magisk binaries on this machine and prints its log. */
@RunWith(RobolectricTestRunner::class)
class RootCheckerExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val checker = RootChecker()
        println("su binary present: ${checker.hasSuBinary()}")
        println("Magisk binary present: ${checker.hasMagiskBinary()}")
    }
}

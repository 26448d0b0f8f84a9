package com.ralneno

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Example: a passkey request with a 30 s timeout; the main looper's clock is moved on to let it fire. */
@RunWith(RobolectricTestRunner::class)
class PasskeyAbortControllerExample {
    @Test
    fun run() {
        val controller = PasskeyAbortController(30_000) { println("passkey request timed out") }
        controller.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        println("after 10 s: aborted = ${controller.isAborted}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        println("after 30 s: aborted = ${controller.isAborted}")
        controller.cleanup()
    }
}

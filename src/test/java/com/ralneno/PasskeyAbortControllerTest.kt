/*
 * Drives PasskeyAbortController on Robolectric's paused main looper, moving virtual time with
 * idleFor so the 1,000 ms timeout can be hit to the millisecond. Each test counts how often the
 * timeout callback runs. It should run once after start, never after abort, cancel or cleanup, and
 * once for triggerTimeout even when that is called twice. After cancel, a new start arms a fresh
 * timer.
 */
package com.ralneno

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasskeyAbortControllerTest {

    private var timeouts = 0
    /**
     * JUnit builds a new instance for each test, so each test gets its own controller and a
     * counter starting at 0.
     */
    private val controller = PasskeyAbortController(1_000) { timeouts++ }

    /**
     * idleFor runs only tasks due within the window, so after 999 ms a task due at 1,000 ms has
     * not run yet.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun timeoutFiresOnceAfterStart() {
        controller.start()
        advance(999)
        assertEquals(0, timeouts)
        advance(1)
        assertEquals(1, timeouts)
        assertTrue(controller.isAborted)
        advance(5_000)
        assertEquals(1, timeouts)
    }

    @Test
    fun abortBeforeTheTimeoutGivesNoTimeout() {
        controller.start()
        advance(500)
        controller.abort()
        advance(5_000)
        assertEquals(0, timeouts)
        assertTrue(controller.isAborted)
    }

    @Test
    fun triggerTimeoutFiresOnceAndASecondTriggerDoesNothing() {
        controller.start()
        controller.triggerTimeout()
        // advance(0) runs whatever is already due, so the effect of the first trigger is delivered
        // before the second call.
        advance(0)
        controller.triggerTimeout()
        advance(5_000)
        assertEquals(1, timeouts)
    }

    @Test
    fun cancelStopsTheTimerAndALaterStartArmsANewOne() {
        controller.start()
        advance(500)
        controller.cancel()
        advance(5_000)
        assertEquals(0, timeouts)
        controller.start()
        // The new timer counts from the second start, so a full 1,000 ms after it the callback
        // runs once.
        advance(1_000)
        assertEquals(1, timeouts)
    }

    @Test
    fun cleanupStopsTheTimer() {
        controller.start()
        advance(0)
        controller.cleanup()
        advance(5_000)
        assertEquals(0, timeouts)
    }
}

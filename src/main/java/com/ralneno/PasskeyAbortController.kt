package com.ralneno

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PasskeyAbortController(
  private val timeoutMs: Long,
  private val onTimeout: () -> Unit
) {
  private var timeoutJob: Job? = null
  var isAborted = false
    private set

  private val mutex = Mutex()

  // Coroutine scope for this controller's lifecycle
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  /** Starts the timeout timer. Thread-safe. */
  fun start() {
    scope.launch {
      mutex.withLock {
        if (isAborted) return@withLock

        // The timer runs as a separate job, not inside the lock, so the lock is freed during the
        // delay and abort, cancel or triggerTimeout can stop it.
        timeoutJob = scope.launch {
          delay(timeoutMs)

          // Checked again under the lock because abort or triggerTimeout may have set the flag
          // during the delay, and onTimeout must fire at most once.
          mutex.withLock {
            if (!isAborted) {
              isAborted = true
              onTimeout()
            }
          }
        }
      }
    }
  }

  /** Aborts the operation and cancels the timeout. Thread-safe. */
  fun abort() {
    scope.launch {
      mutex.withLock {
        if (isAborted) return@withLock
        isAborted = true
        timeoutJob?.cancel()
        timeoutJob = null
      }
    }
  }

  /** Triggers a manual timeout. Thread-safe. */
  fun triggerTimeout() {
    scope.launch {
      mutex.withLock {
        if (isAborted) return@withLock
        isAborted = true
        timeoutJob?.cancel()
        timeoutJob = null
        onTimeout()
      }
    }
  }

  /** Cancels the timeout without aborting. Thread-safe. */
  fun cancel() {
    scope.launch {
      mutex.withLock {
        if (isAborted) return@withLock
        // The flag stays false here, so a later start can arm a new timer.
        timeoutJob?.cancel()
        timeoutJob = null
      }
    }
  }

  /** Cleans up resources. Call when the controller is no longer needed. */
  fun cleanup() {
    scope.launch {
      mutex.withLock {
        timeoutJob?.cancel()
        timeoutJob = null
      }
    }
    scope.cancel()
  }
}

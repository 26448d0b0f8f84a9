package de.zalvenex.eid.core.callback

import de.zalvenex.eid.callback.CallbackDispatcher
import de.zalvenex.eid.core.StopException
import de.zalvenex.eid.core.Stoppable
import de.zalvenex.eid.core.api.callbacks.PasswordReceiver
import org.slf4j.LoggerFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Runs callbacks through the dispatcher and waits for them, at most timeoutMs each.
 */
class CallbackManager @JvmOverloads constructor(
    private val timeoutMs: Long,
    private val dispatcher: CallbackDispatcher,
    private val stoppable: Stoppable? = null,
) {
    fun call(callback: Runnable) {
        val done = CountDownLatch(1)
        dispatcher.dispatch {
            try {
                callback.run()
            } finally {
                done.countDown()
            }
        }
        if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) LOGGER.warn("Callback did not return within {} ms", timeoutMs)
    }

    /**
     * Hands a receiver to the callback and waits for its answer, as long as the user needs; a stop
     * of the process ends the wait with StopException, a cancel with CallbackException.
     */
    @Throws(CallbackException::class, StopException::class)
    fun <P> ask(callback: (PasswordReceiver<P>) -> Unit): P {
        val answers = LinkedBlockingQueue<Result<P>>()
        val receiver = object : PasswordReceiver<P> {
            override fun setPassword(password: P) {
                answers.offer(Result.success(password))
            }

            override fun cancel() {
                answers.offer(Result.failure(CallbackException("Password request cancelled")))
            }
        }
        dispatcher.dispatch { callback(receiver) }
        while (true) {
            if (stoppable?.isStop == true) throw StopException()
            val answer = answers.poll(POLL_MS, TimeUnit.MILLISECONDS) ?: continue
            return answer.getOrThrow()
        }
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(CallbackManager::class.java)
        private const val POLL_MS = 50L
    }
}

class CallbackException(message: String) : Exception(message)

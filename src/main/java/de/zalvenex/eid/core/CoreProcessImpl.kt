package de.zalvenex.eid.core

import de.zalvenex.eid.core.api.process.BaseContext
import de.zalvenex.eid.core.api.process.CoreProcess
import de.zalvenex.eid.core.callback.CallbackHelper
import de.zalvenex.eid.core.callback.CallbackManager
import org.slf4j.LoggerFactory
import java.security.SecureRandom

/**
 * Runs a process on its own thread with a fresh process context.
 */
class CoreProcessImpl(
    private val context: BaseContext<*>,
    private val runnableFactory: (ProcessContext) -> CoreProcessRunnable,
) : CoreProcess {
    private val stoppable = Stoppable()
    private var thread: Thread? = null

    /** What every step of one process run shares. */
    class ProcessContext(val secureRandom: SecureRandom, val stoppable: Stoppable, val callbackManager: CallbackManager)

    @Synchronized
    override fun start() {
        check(thread == null) { "Process already started" }
        val callbackManager = CallbackManager(context.config().callbackTimeoutMs, context.callbackHandler(), stoppable)
        val runnable = runnableFactory(ProcessContext(SecureRandom(), stoppable, callbackManager))
        thread = Thread(runnable, "eid-core-process").also { it.start() }
    }

    override fun stop() = stoppable.stop()

    override fun join(timeoutMs: Long): Boolean {
        val t = thread ?: return true
        t.join(timeoutMs)
        return !t.isAlive
    }
}

/**
 * The body of a process. An exception that escapes process() ends it with the stopped callback
 * (StopException) or the error callback (anything else).
 */
abstract class CoreProcessRunnable : Runnable {
    abstract fun getCallbackHelper(): CallbackHelper

    abstract fun process()

    override fun run() {
        try {
            process()
        } catch (e: StopException) {
            getCallbackHelper().callStopped()
        } catch (e: Exception) {
            LOGGER.error("Process failed", e)
            getCallbackHelper().callError()
        }
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(CoreProcessRunnable::class.java)
    }
}

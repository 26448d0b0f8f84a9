package de.zalvenex.eid.core.api

import de.zalvenex.eid.core.CoreProcessImpl
import de.zalvenex.eid.core.CoreProcessRunnable
import de.zalvenex.eid.core.api.process.BaseContext
import de.zalvenex.eid.core.api.process.CoreProcess

/**
 * Creates eID core processes: the runnable gets the process context (random source, stop flag,
 * callback manager) when the process starts.
 */
class ProcessFactory {
    fun createProcess(
        context: BaseContext<*>,
        runnable: (CoreProcessImpl.ProcessContext) -> CoreProcessRunnable,
    ): CoreProcess = CoreProcessImpl(context, runnable)
}

object FactoryProvider {
    @JvmStatic
    fun createProcessFactory() = ProcessFactory()
}

/*
 * Groups the eMRTD context, process context and callback helper that ChipAccessStep reads its
 * settings and services from.
 */
package de.zalvenex.emrtd.chipaccess

import de.zalvenex.eid.core.CoreProcessImpl
import de.zalvenex.emrtd.EMRTDCallbackHelper
import de.zalvenex.emrtd.EMRTDContext

data class ChipAccessContext(
    val emrtdContext: EMRTDContext,
    val processContext: CoreProcessImpl.ProcessContext,
    val callbackHelper: EMRTDCallbackHelper,
)

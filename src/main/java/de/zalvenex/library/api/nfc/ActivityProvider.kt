/*
 * Keeps a weak reference to the most recently created activity so callers can reach a current
 * Activity during a session, with the starting activity as fallback. As lifecycle callbacks, only
 * onActivityCreated changes state, by replacing the value of a state flow that observers can
 * collect; every other callback does nothing. Activities whose class name contains the photo
 * framework marker are skipped.
 */
package de.zalvenex.library.api.nfc

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ActivityProvider(private val activityThatStartedTheSession: Activity) : Application.ActivityLifecycleCallbacks {
    /**
     * The reference is weak so a tracked activity can still be garbage-collected; the flow starts
     * out pointing at the starting activity.
     */
    private val _activityFlow: MutableStateFlow<WeakReference<Activity>> =
        MutableStateFlow(WeakReference(activityThatStartedTheSession))
    val activityFlow: StateFlow<WeakReference<Activity>> = _activityFlow.asStateFlow()

    /**
     * When the weak reference has been cleared, get() returns null and the strongly held starting
     * activity is returned instead.
     */
    val currentActivity: Activity
        get() = activityFlow.value.get() ?: activityThatStartedTheSession

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // activities of the photo framework do not replace the tracked activity
        val className = activity.componentName.className
        if (className.contains(PHOTI_PACKAGE)) {
            return
        }
        _activityFlow.value = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    companion object {
        private const val PHOTI_PACKAGE = "photoframework"
    }
}

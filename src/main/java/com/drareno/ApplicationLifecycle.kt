package com.drareno

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the app's started activities from the app's start; the app is in the foreground while
 * one of them is started.
 */
object ApplicationLifecycle : Application.ActivityLifecycleCallbacks {
  private var startedActivities = 0

  fun register(application: Application) {
    startedActivities = 0
    application.registerActivityLifecycleCallbacks(this)
  }

  fun isAppInForeground(): Boolean = startedActivities > 0

  override fun onActivityStarted(activity: Activity) {
    startedActivities++
  }

  override fun onActivityStopped(activity: Activity) {
    startedActivities--
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  override fun onActivityDestroyed(activity: Activity) {}
}

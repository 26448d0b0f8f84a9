// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A Context that knows the current activity, the activity listeners and the JS event emitter. */
public class ReactContext extends ContextWrapper {
  private final List<ActivityEventListener> listeners = new CopyOnWriteArrayList<>();
  private final DeviceEventManagerModule.RecordingEmitter emitter;
  private volatile Activity currentActivity;
  private volatile boolean active;

  ReactContext(Context base, DeviceEventManagerModule.RecordingEmitter emitter) {
    super(base);
    this.emitter = emitter;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    listeners.add(listener);
  }

  /** The only JS module the app asks for is the device event emitter. */
  public <T> T getJSModule(Class<T> jsInterface) {
    if (!active) throw new IllegalStateException("No active React instance for " + jsInterface.getSimpleName());
    return jsInterface.cast(emitter);
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  // --- host side (called by ReactNativeHost and NavigationActivity) ---

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /** The events JS received, in order. */
  public List<DeviceEventManagerModule.Event> getEmittedEvents() {
    return emitter.getEvents();
  }

  public void clearEmittedEvents() {
    emitter.clear();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener l : listeners) l.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    for (ActivityEventListener l : listeners) l.onNewIntent(intent);
  }
}

// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host in place of the JS runtime: builds the ReactApplicationContext over the Application,
 * registers the packages' modules and view managers by name, follows the current activity and
 * calls @ReactMethod methods by module and method name with JS-like arguments.
 */
public class ReactNativeHost implements Application.ActivityLifecycleCallbacks {
  private final ReactApplicationContext context;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();

  public ReactNativeHost(Application application, Iterable<ReactPackage> packages) {
    context = new ReactApplicationContext(application);
    for (ReactPackage p : packages) {
      for (NativeModule m : p.createNativeModules(context)) register(modules, m.getName(), m);
      for (ViewManager v : p.createViewManagers(context)) register(viewManagers, v.getName(), v);
    }
    context.setActive(true);
    application.registerActivityLifecycleCallbacks(this);
  }

  private static <T> void register(Map<String, T> map, String name, T value) {
    if (map.put(name, value) != null) throw new IllegalStateException("Two registered under " + name);
  }

  public ReactApplicationContext getReactApplicationContext() {
    return context;
  }

  public Map<String, NativeModule> getModules() {
    return modules;
  }

  public Map<String, ViewManager> getViewManagers() {
    return viewManagers;
  }

  /** Mounts the component the manager named by name makes, in the given (activity) context. */
  public View createView(String name, Context themed) {
    return viewManagers.get(name).createView(new ThemedReactContext(context, themed));
  }

  /**
   * Calls module.method(args) as JS does: numbers fit the parameter's type, Map and List become
   * ReadableMap and ReadableArray, and a trailing Promise parameter is supplied by the host.
   * Returns that promise, or null when the method takes none.
   */
  public PromiseImpl call(String module, String method, Object... args) {
    NativeModule target = modules.get(module);
    if (target == null) throw new IllegalArgumentException("No module " + module);
    Method m = findReactMethod(target.getClass(), method);
    Class<?>[] types = m.getParameterTypes();
    boolean withPromise = types.length > 0 && types[types.length - 1] == Promise.class;
    int jsArgs = withPromise ? types.length - 1 : types.length;
    if (args.length != jsArgs) {
      throw new IllegalArgumentException(module + "." + method + " takes " + jsArgs + " arguments, got " + args.length);
    }
    Object[] values = new Object[types.length];
    for (int i = 0; i < jsArgs; i++) values[i] = convert(args[i], types[i]);
    PromiseImpl promise = withPromise ? new PromiseImpl() : null;
    if (withPromise) values[jsArgs] = promise;
    try {
      m.setAccessible(true);
      m.invoke(target, values);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return promise;
  }

  private static Method findReactMethod(Class<?> type, String name) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.isAnnotationPresent(ReactMethod.class)) return m;
      }
    }
    throw new IllegalArgumentException("No @ReactMethod " + name + " in " + type.getName());
  }

  private static Object convert(Object arg, Class<?> type) {
    if (arg instanceof Number) {
      Number n = (Number) arg;
      if (type == int.class || type == Integer.class) return n.intValue();
      if (type == double.class || type == Double.class) return n.doubleValue();
    }
    Object value = Arguments.fromJava(arg);
    if (value != null && (type == ReadableMap.class || type == ReadableArray.class) && !type.isInstance(value)) {
      throw new IllegalArgumentException(arg + " is no " + type.getSimpleName());
    }
    return value;
  }

  // The current activity follows the activity that was last created or resumed.

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    context.setCurrentActivity(activity);
  }

  @Override
  public void onActivityResumed(Activity activity) {
    context.setCurrentActivity(activity);
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    if (context.getCurrentActivity() == activity) context.setCurrentActivity(null);
  }

  @Override
  public void onActivityStarted(Activity activity) {}

  @Override
  public void onActivityPaused(Activity activity) {}

  @Override
  public void onActivityStopped(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}

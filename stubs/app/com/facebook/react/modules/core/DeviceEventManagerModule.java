// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.modules.core;

import java.util.ArrayList;
import java.util.List;

/** Holds the JS event emitter interface and the host's emitter, which records every event. */
public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  /** Sends an event to JS listeners. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }

  /** One event as JS received it; data is plain Java (HashMap, ArrayList) or null. */
  public static final class Event {
    public final String name;
    public final Object data;

    Event(String name, Object data) {
      this.name = name;
      this.data = data;
    }

    @Override
    public String toString() {
      return name + " " + data;
    }
  }

  /** The emitter getJSModule hands out: keeps the events in the order they were emitted. */
  public static final class RecordingEmitter implements RCTDeviceEventEmitter {
    private final List<Event> events = new ArrayList<>();

    @Override
    public synchronized void emit(String eventName, Object data) {
      events.add(new Event(eventName, com.facebook.react.bridge.Arguments.toJava(data)));
    }

    public synchronized List<Event> getEvents() {
      return new ArrayList<>(events);
    }

    public synchronized void clear() {
      events.clear();
    }
  }
}

/*
 * Stand-in for Capacitor's Plugin base class (@capacitor/android): the bridge creates a plugin and
 * calls load; the plugin sends events to the web side's listeners. A retained event waits until a
 * listener of that event attaches.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

  /** A listener of the web side; "*" as the event name hears every event. */
  public interface Listener {
    void onEvent(String event, JSObject data);
  }

  protected Bridge bridge;
  private final Map<String, List<Listener>> listeners = new HashMap<>();
  private final Map<String, List<JSObject>> retained = new HashMap<>();

  public void load() {}

  protected void handleOnNewIntent(Intent intent) {}

  protected void handleOnDestroy() {}

  public Context getContext() {
    return bridge.getContext();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  protected void notifyListeners(String event, JSObject data) {
    notifyListeners(event, data, false);
  }

  protected void notifyListeners(String event, JSObject data, boolean retain) {
    List<Listener> hear = new ArrayList<>();
    synchronized (this) {
      hear.addAll(listeners.getOrDefault(event, List.of()));
      hear.addAll(listeners.getOrDefault("*", List.of()));
      if (hear.isEmpty()) {
        if (retain) retained.computeIfAbsent(event, k -> new ArrayList<>()).add(data);
        return;
      }
    }
    for (Listener l : hear) l.onEvent(event, data);
  }

  /** The web side's addListener: retained events of that name are handed over at once. */
  public void addListener(String event, Listener listener) {
    List<Map.Entry<String, JSObject>> held = new ArrayList<>();
    synchronized (this) {
      listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
      for (String e : new ArrayList<>(retained.keySet())) {
        if (!e.equals(event) && !"*".equals(event)) continue;
        for (JSObject d : retained.remove(e)) held.add(Map.entry(e, d));
      }
    }
    for (Map.Entry<String, JSObject> h : held) listener.onEvent(h.getKey(), h.getValue());
  }
}

/*
 * Stand-in for Capacitor's Bridge (@capacitor/android): it creates each plugin, loads it, hands
 * intents on, and runs the web side's calls: call(plugin, method, data) invokes the plugin's
 * @PluginMethod of that name and returns the PluginCall to wait on.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
  private final Activity activity;
  private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

  Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
    this.activity = activity;
    for (Class<? extends Plugin> c : classes) {
      try {
        Plugin p = c.getDeclaredConstructor().newInstance();
        p.bridge = this;
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), new PluginHandle(p));
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create plugin " + c.getName(), e);
      }
    }
    for (PluginHandle h : plugins.values()) h.getInstance().load();
  }

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public PluginHandle getPlugin(String name) {
    return plugins.get(name);
  }

  /** The web side's call; an unknown method or a throwing one rejects. */
  public PluginCall call(String plugin, String method, JSObject data) {
    PluginCall call = new PluginCall(data);
    PluginHandle h = plugins.get(plugin);
    try {
      Method m = h == null ? null : h.getInstance().getClass().getMethod(method, PluginCall.class);
      if (m == null || !m.isAnnotationPresent(PluginMethod.class)) {
        call.reject("not_implemented");
      } else {
        m.invoke(h.getInstance(), call);
      }
    } catch (InvocationTargetException e) {
      call.reject(String.valueOf(e.getCause()));
    } catch (ReflectiveOperationException e) {
      call.reject("not_implemented");
    }
    return call;
  }

  void onNewIntent(Intent intent) {
    for (PluginHandle h : plugins.values()) h.getInstance().handleOnNewIntent(intent);
  }

  void onDestroy() {
    for (PluginHandle h : plugins.values()) h.getInstance().handleOnDestroy();
  }
}

package com.syvofen.app;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * System glue for the web side: in-call picture-in-picture state and the keep-alive service.
 */
@CapacitorPlugin(name = "SyvofenSys")
public class SyvofenSysPlugin extends Plugin {
  // the loaded instance, used by tellPip()
  private static volatile SyvofenSysPlugin live;

  /** Reports a PiP mode change to JS. Returns false when no instance has loaded. */
  static boolean tellPip(boolean inPip) {
    SyvofenSysPlugin p = live;
    if (p == null) return false;
    JSObject ev = new JSObject();
    ev.put("pip", inPip);
    p.notifyListeners("pip", ev);
    return true;
  }

  @Override
  public void load() {
    live = this;
  }

  // In-call state and the PiP window ratio; a missing w or h keeps the current one.
  @PluginMethod
  public void callState(PluginCall call) {
    MainActivity.inCall = Boolean.TRUE.equals(call.getBoolean("inCall", false));
    MainActivity.pipW = call.getInt("w", MainActivity.pipW);
    MainActivity.pipH = call.getInt("h", MainActivity.pipH);
    Activity a = getActivity();
    if (a instanceof MainActivity) a.runOnUiThread(((MainActivity) a)::syncPipParams);
    call.resolve();
  }

  @PluginMethod
  public void enterPip(PluginCall call) {
    Activity a = getActivity();
    JSObject r = new JSObject();
    if (!(a instanceof MainActivity)) { r.put("ok", false); call.resolve(r); return; }
    // Resolves from the UI thread once PiP was asked for.
    a.runOnUiThread(() -> { r.put("ok", ((MainActivity) a).enterPip()); call.resolve(r); });
  }

  // Starts the keep-alive service with its notification text, or stops it.
  @PluginMethod
  public void keepAlive(PluginCall call) {
    Intent i = new Intent(getContext(), KeepAliveService.class);
    if (Boolean.TRUE.equals(call.getBoolean("on", false))) {
      i.putExtra("title", call.getString("title"));
      i.putExtra("text", call.getString("text"));
      ContextCompat.startForegroundService(getContext(), i);
    } else {
      getContext().stopService(i);
    }
    call.resolve();
  }
}

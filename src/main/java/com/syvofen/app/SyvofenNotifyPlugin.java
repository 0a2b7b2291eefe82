/*
 * Connects the web layer to native notification handling. load publishes this instance in a static
 * field so tell can push action events from outside the plugin, sets up channels, and holds any
 * action carried by the launch intent until getLaunchAction collects it; intents that arrive later
 * are sent straight out as action events. Once an intent's action has been read it is reset to
 * ACTION_MAIN, so a recreated activity does not deliver it again. The other methods pass session
 * data, E2E keys, visibility, call and message state to SyvofenNotify and SyvofenE2E, and wrap
 * window, keyguard and settings controls.
 */
package com.syvofen.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "SyvofenNotify")
public class SyvofenNotifyPlugin extends Plugin {
  // the loaded instance, used by tell()
  private static volatile SyvofenNotifyPlugin live;
  // action from the launch intent, handed to the JS side once by getLaunchAction()
  private JSObject launch;

  /**
   * Returns false when no instance has loaded, telling the caller the event was not delivered;
   * passing true keeps the event until a listener takes it.
   */
  static boolean tell(JSObject obj) {
    SyvofenNotifyPlugin p = live;
    if (p == null) return false;
    p.notifyListeners("action", obj, true);
    return true;
  }

  @Override
  public void load() {
    // Published before anything else so tell() can reach this instance.
    live = this;
    SyvofenNotify.channels(getContext());
    Intent start = getActivity() != null ? getActivity().getIntent() : null;
    JSObject la = SyvofenNotify.actionFrom(getContext(), start);
    if (la != null) {
      launch = la;
      // consume it so it is delivered only once
      if (start != null) start.setAction(Intent.ACTION_MAIN);
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    JSObject a = SyvofenNotify.actionFrom(getContext(), intent);
    if (a != null) {
      intent.setAction(Intent.ACTION_MAIN); // don't re-deliver on activity recreate
      // Passed with retain true, so the event is kept until a listener takes it.
      notifyListeners("action", a, true);
    }
  }

  // Immersive mode: hide (or re-show) the system status/nav bars. Runs on the
  // UI thread, best-effort; resolves regardless.
  @PluginMethod
  public void immersive(PluginCall call) {
    // A missing on counts as false, so a bare call shows the bars.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    final Activity act = getActivity();
    if (act == null) { call.resolve(); return; }
    // Inset changes run on the UI thread; the call resolves before they take effect.
    act.runOnUiThread(() -> {
      try {
        WindowInsetsControllerCompat ic =
          WindowCompat.getInsetsController(act.getWindow(), act.getWindow().getDecorView());
        if (on) {
          // While hidden, a swipe shows the bars only briefly instead of leaving immersive mode.
          ic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          ic.hide(WindowInsetsCompat.Type.systemBars());
        } else {
          ic.show(WindowInsetsCompat.Type.systemBars());
        }
      } catch (Throwable ignored) {}
    });
    call.resolve();
  }

  @PluginMethod
  public void getLaunchAction(PluginCall call) {
    JSObject r = new JSObject();
    // Null when there was no launch action or it was already collected.
    r.put("action", launch);
    launch = null; // one-shot
    call.resolve(r);
  }

  // Persists the webview's session and string table for native notification
  // handling.
  @PluginMethod
  public void setSession(PluginCall call) {
    JSObject strings = call.getObject("strings", new JSObject());
    // Missing fields are stored as empty strings, an empty object or false, so each call replaces
    // the whole saved session.
    SyvofenNotify.prefs(getContext()).edit()
      .putString("server", call.getString("server", ""))
      .putString("token", call.getString("token", ""))
      .putString("uid", call.getString("uid", ""))
      .putString("accts", call.getObject("accts", new JSObject()).toString())
      .putString("strings", strings == null ? "{}" : strings.toString())
      .putBoolean("silent", Boolean.TRUE.equals(call.getBoolean("silent", false)))
      .apply();
    SyvofenNotify.channels(getContext());
    call.resolve();
  }

  @PluginMethod
  public void clearSession(PluginCall call) {
    // Notifications are cleared first in both branches.
    SyvofenNotify.clearAll(getContext());
    String uid = call.getString("uid", "");
    // With keepOthers, drop only the given account and its key; otherwise
    // clear every saved account.
    if (Boolean.TRUE.equals(call.getBoolean("keepOthers", false)) && !uid.isEmpty()) {
      SyvofenE2E.clear(getContext(), uid);
      try {
        // accts holds a JSON object keyed by uid; a parse failure goes to the catch, which still
        // drops token and uid but leaves accts as stored.
        JSONObject a = new JSONObject(SyvofenNotify.prefs(getContext()).getString("accts", "{}"));
        a.remove(uid);
        SyvofenNotify.prefs(getContext()).edit().putString("accts", a.toString()).remove("token").remove("uid").apply();
      } catch (Exception e) {
        SyvofenNotify.prefs(getContext()).edit().remove("token").remove("uid").apply();
      }
    } else {
      // Full sign-out: token, uid, the account map and every stored key are removed.
      SyvofenNotify.prefs(getContext()).edit().remove("token").remove("uid").remove("accts").apply();
      SyvofenE2E.clear(getContext());
    }
    call.resolve();
  }

  @PluginMethod
  public void e2eSave(PluginCall call) {
    String uid = call.getString("uid", "");
    String id = call.getString("id", "");
    JSObject jwk = call.getObject("jwk", null);
    // Runs on a new thread for each call; any exception from the save rejects with e2e_save.
    new Thread(() -> {
      try { SyvofenE2E.save(getContext(), uid, id, jwk); call.resolve(); } catch (Exception e) { call.reject("e2e_save"); }
    }).start();
  }

  @PluginMethod
  public void e2eHas(PluginCall call) {
    String uid = call.getString("uid", "");
    new Thread(() -> {
      JSObject r = new JSObject();
      // Runs on its own thread and resolves with whatever storedId returns for uid.
      r.put("id", SyvofenE2E.storedId(getContext(), uid));
      call.resolve(r);
    }).start();
  }

  @PluginMethod
  public void state(PluginCall call) {
    // Only a false or missing visible clears appVisible; visible true does not set it here.
    if (!Boolean.TRUE.equals(call.getBoolean("visible", false))) {
      SyvofenNotify.appVisible = false;
    }
    // Empty string when no chat is open.
    SyvofenNotify.openChat = call.getString("chatId", "");
    // When the app is visible with a chat open, that chat's notifications are cleared.
    if (SyvofenNotify.appVisible && !SyvofenNotify.openChat.isEmpty()) {
      SyvofenNotify.clearChat(getContext(), SyvofenNotify.openChat);
    }
    call.resolve();
  }

  @PluginMethod
  public void showCall(PluginCall call) {
    SyvofenNotify.showCall(getContext(), SyvofenNotify.map(call.getData()));
    call.resolve();
  }

  @PluginMethod
  public void cancelCall(PluginCall call) {
    // pause, mark handled, or cancel this call's notification
    String callId = call.getString("callId");
    // Flags are checked in order pause, handled, then cancel; the first true one wins, e.g. pause
    // and handled both true only pauses.
    if (Boolean.TRUE.equals(call.getBoolean("pause", false)))
      SyvofenNotify.pauseCall(getContext(), callId);
    else if (Boolean.TRUE.equals(call.getBoolean("handled", false)))
      SyvofenNotify.callHandled(getContext(), callId);
    else
      SyvofenNotify.cancelCall(getContext(), callId, Boolean.TRUE.equals(call.getBoolean("missed", false)), SyvofenNotify.map(call.getData()));
    call.resolve();
  }

  // WebView message path: the same renderer as FCM.
  @PluginMethod
  public void showMessage(PluginCall call) {
    SyvofenNotify.showMessage(getContext(), SyvofenNotify.map(call.getData()));
    call.resolve();
  }

  @PluginMethod
  public void clearChat(PluginCall call) {
    SyvofenNotify.clearChat(getContext(), call.getString("chatId"));
    call.resolve();
  }

  // Show the activity over the lock screen, or stop doing so.
  @PluginMethod
  public void lockScreen(PluginCall call) {
    boolean over = Boolean.TRUE.equals(call.getBoolean("on", false));
    // Applied on the UI thread; the call resolves at once, even without an activity.
    if (getActivity() != null) getActivity().runOnUiThread(() -> SyvofenNotify.overLockScreen(getActivity(), over));
    call.resolve();
  }

  // Reports whether the device is locked and whether the activity is shown
  // over the lock screen.
  @PluginMethod
  public void keyguard(PluginCall call) {
    JSObject r = new JSObject();
    r.put("locked", IncomingCallActivity.locked(getContext()));
    r.put("over", SyvofenNotify.overLock);
    call.resolve(r);
  }

  @PluginMethod
  public void unlock(PluginCall call) {
    Activity a = getActivity();
    if (a == null) { call.reject("no_activity"); return; }
    // An unlocked device resolves ok true without any prompt.
    if (!IncomingCallActivity.locked(getContext())) {
      JSObject r = new JSObject(); r.put("ok", true); call.resolve(r); return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // requestDismissKeyguard needs API 26
      JSObject r = new JSObject(); r.put("ok", false); call.resolve(r); return;
    }
    a.runOnUiThread(() -> {
      KeyguardManager k = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
      if (k == null) {
        JSObject r = new JSObject(); r.put("ok", false); call.resolve(r); return;
      }
      // Exactly one callback settles the call: ok is true only on success and false on cancel or
      // error.
      k.requestDismissKeyguard(a, new KeyguardManager.KeyguardDismissCallback() {
        @Override public void onDismissSucceeded() {
          JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
        }
        @Override public void onDismissCancelled() {
          JSObject r = new JSObject(); r.put("ok", false); call.resolve(r);
        }
        @Override public void onDismissError() {
          JSObject r = new JSObject(); r.put("ok", false); call.resolve(r);
        }
      });
    });
  }

  @PluginMethod
  public void canFullScreen(PluginCall call) {
    JSObject r = new JSObject();
    r.put("ok", SyvofenNotify.canFullScreen(getContext()));
    call.resolve(r);
  }

  // Opens the full-screen intent permission page on Android 14+, the app
  // details page otherwise.
  @PluginMethod
  public void openFullScreenSettings(PluginCall call) {
    // If no activity handles the settings intent, startActivity throws and the call is rejected
    // with unavailable.
    try {
      Intent i;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, SyvofenNotify.settingsUri(getContext()));
      } else {
        i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, SyvofenNotify.settingsUri(getContext()));
      }
      // NEW_TASK is required because startActivity is called on the plugin context rather than on
      // an activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) { call.reject("unavailable"); }
  }
}

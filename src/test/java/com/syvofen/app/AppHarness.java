/*
 * Base for the Robolectric tests below. Before each test it resets the static flags that
 * SyvofenNotify, MainActivity and MessagingService keep between tests, installs the host keystore
 * and full-screen permission, starts a local AppServer with two accounts and launches
 * MainActivity; after each test it tears these down again. Tests drive the app through call(),
 * which invokes a plugin method over the Capacitor bridge and runs the main looper until it
 * answers, and through push(), which hands a data message to SyvofenMessagingService. Every event
 * from the three app plugins is appended to events as "Plugin.event data", so tests can check what
 * the web side would receive.
 */
package com.syvofen.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.messaging.RemoteMessage;
import host.AppServer;
import host.DeviceKeyStore;
import host.FullScreenPermission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its host does: keystore, server, MainActivity, and a listener on every plugin. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
  /**
   * Fixed key material passed as the jwk field of e2eSave in MessagesTest: JWK1 is saved for u1
   * and JWK2 for u2.
   */
  static final String JWK1 = "{\"d\":\"nvCnU7sxirIZlWp81aJH8Sar-p3pUaXZZ-qxSO-Vl5Y\",\"x\":\"OI4nKqVZu3iDWGsQoWKvWCc2VU0XKsHNSQ0VXeXPKQY\",\"y\":\"MEiCWPDZ2iOcV2qWfReTRc2eoKQ_95MyaIzLunSMIlE\"}";
  static final String JWK2 = "{\"d\":\"oULFvmferoBU5ZtJ4BIOkPK5nUTMeXIQ5kOiQjEUkxU\",\"x\":\"zxzNOfATxu33VtJwrEIVEL6EbBIbq9dkIvBrIBHDS7I\",\"y\":\"tqmd-vYzvrWxDaym6TgGT-x1d8xwzJ4XuOQrAoctOaE\"}";

  Application app;
  NotificationManager nm;
  AppServer server;
  ActivityController<MainActivity> main;
  /**
   * Copy-on-write, so the test thread can iterate or stream the list while plugin listeners keep
   * appending to it.
   */
  final List<String> events = new CopyOnWriteArrayList<>();

  @Before
  public void startApp() throws Exception {
    // These statics outlive a single test in the same JVM, so each one is reset before the app
    // starts; pipW and pipH go back to a 9:16 ratio.
    SyvofenNotify.appVisible = false;
    SyvofenNotify.openChat = "";
    SyvofenNotify.overLock = false;
    MainActivity.inCall = false;
    MainActivity.pipW = 9;
    MainActivity.pipH = 16;
    MessagingService.lastDefault = null;
    app = RuntimeEnvironment.getApplication();
    nm = app.getSystemService(NotificationManager.class);
    DeviceKeyStore.install();
    FullScreenPermission.set(app, true);
    // Server log lines are discarded; tok1 and tok2 map to u1 and u2, matching the session that
    // signIn() sets.
    server = new AppServer(line -> {});
    server.account("tok1", "u1");
    server.account("tok2", "u2");
    launch(new Intent(app, MainActivity.class));
  }

  @After
  public void stopApp() {
    // A test may already have destroyed this activity before relaunching, so it is only taken down
    // while still alive.
    if (!main.get().isDestroyed()) main.pause().stop().destroy();
    server.stop();
    DeviceKeyStore.uninstall();
  }

  void launch(Intent start) {
    main = Robolectric.buildActivity(MainActivity.class, start).setup();
    // Listeners are added after setup() so that each plugin is loaded; the event name e is
    // recorded with the plugin prefix, giving entries such as "SyvofenLan.peer {...}".
    for (String name : new String[] {"SyvofenNotify", "SyvofenLan", "SyvofenSys"}) {
      main.get().getBridge().getPlugin(name).getInstance().addListener("*", (e, d) -> events.add(name + "." + e + " " + d));
    }
  }

  /** A web-side call, waited for; its answer is in result() or error(). */
  PluginCall call(String plugin, String method, String json) throws Exception {
    // The bridge call returns before the plugin answers, because answers can arrive later from the
    // UI thread or a worker, so the loop waits for either a result or an error.
    PluginCall c = main.get().getBridge().call(plugin, method, new JSObject(json));
    until(() -> c.result() != null || c.error() != null);
    return c;
  }

  void signIn() throws Exception {
    // Signs in as u1 with tok1 and registers tok2 for u2 as a second account, so pushes addressed
    // to either uid are handled.
    call("SyvofenNotify", "setSession", "{\"server\":\"" + server.url() + "\",\"token\":\"tok1\",\"uid\":\"u1\",\"accts\":{\"u2\":\"tok2\"}}");
  }

  void push(String... kv) {
    Map<String, String> data = new HashMap<>();
    // Arguments are read as key/value pairs, so push("type", "read", "chatId", "c1") gives
    // {type=read, chatId=c1}.
    for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
    // Each push gets a fresh service instance; only the data map matters to the app.
    Robolectric.setupService(SyvofenMessagingService.class)
        .onMessageReceived(new RemoteMessage.Builder("s@fcm.googleapis.com").setData(data).build());
  }

  /** Runs the main thread (and waits for other threads) until cond holds, at most 10 s. */
  void until(BooleanSupplier cond) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      // Idling runs the work queued on the main looper, such as UI posts and bridge answers, and
      // the short sleep gives background threads time to finish.
      shadowOf(Looper.getMainLooper()).idle();
      if (cond.getAsBoolean()) return;
      Thread.sleep(10);
    }
    // A last check lets a condition that became true right at the deadline pass; otherwise the
    // test fails with "timed out".
    assertTrue("timed out", cond.getAsBoolean());
  }

  Notification notif(String title) {
    for (StatusBarNotification n : nm.getActiveNotifications()) {
      // Returns the first active notification whose title extra equals title, or null if none
      // does.
      if (title.equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) return n.getNotification();
    }
    return null;
  }

  static String text(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  /** Presses a notification action by title, typing text into its RemoteInput if it has one. */
  void act(Notification n, String title, String typed) throws Exception {
    for (Notification.Action a : n.actions) {
      if (!title.contentEquals(a.title)) continue;
      // Builds the fill-in intent that the system would send: typed text goes under the first
      // RemoteInput's result key, and actions without a RemoteInput get an empty intent.
      Intent fill = new Intent();
      if (a.getRemoteInputs() != null) {
        Bundle b = new Bundle();
        b.putCharSequence(a.getRemoteInputs()[0].getResultKey(), typed);
        RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, b);
      }
      a.actionIntent.send(app, 0, fill);
      // Runs the receiver or activity that the PendingIntent started before returning to the test.
      shadowOf(Looper.getMainLooper()).idle();
      return;
    }
    throw new AssertionError("no action " + title);
  }

  int requests(String path) {
    int n = 0;
    // Counts every recorded request to exactly this path, repeats included.
    for (AppServer.Request r : server.requests) if (r.path.equals(path)) n++;
    return n;
  }
}

/*
 * The start: a host example that stands in for the phone around the app. It starts MainActivity
 * under Robolectric with the device keystore stand-in and the server stand-in, then reads a file of
 * JSON lines and does one thing a line, as the web side, Firebase, the system UI or the user would,
 * printing what came back, every plugin event, every notification posted or cancelled, every
 * activity or service started and every request the server got. "$SERVER" in a line is the
 * server's address, and "$key" the value of key in the last answer that had one ("$port", "$conn").
 * Run (see README): mvn -q test -Dtest=Start -Dinput=FILE
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.messaging.RemoteMessage;
import com.syvofen.app.IncomingCallActivity;
import com.syvofen.app.KeepAliveService;
import com.syvofen.app.MainActivity;
import com.syvofen.app.SyvofenMessagingService;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Start {
  private static final String[] PLUGINS = {"SyvofenNotify", "SyvofenLan", "SyvofenSys", "SocialLogin"};
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private final Map<Integer, String> shown = new HashMap<>();
  private final Map<PluginCall, String> pending = new LinkedHashMap<>();
  private final Map<String, Object> answers = new HashMap<>();
  private ActivityController<MainActivity> main;
  private ActivityController<IncomingCallActivity> ring;
  private ServiceController<KeepAliveService> keepAlive;
  private SyvofenMessagingService push;
  private AppServer server;
  private int startId;

  private static synchronized void out(String s) {
    System.out.println(s);
  }

  @Test
  public void run() throws Exception {
    DeviceKeyStore.install();
    server = new AppServer(Start::out);
    answers.put("SERVER", server.url());
    try {
      // The phone: it supports PiP and lets this calling app use full-screen intents.
      shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
      FullScreenPermission.set(app, true);
      push = Robolectric.setupService(SyvofenMessagingService.class);
      launch(new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN));
      for (String line : Files.readAllLines(Path.of(System.getProperty("input")))) {
        if (line.isBlank() || line.startsWith("#")) continue;
        out("> " + line);
        for (Map.Entry<String, Object> a : answers.entrySet()) {
          Object v = a.getValue();
          line = line.replace("\"$" + a.getKey() + "\"", v instanceof String ? JSONObject.quote((String) v) : String.valueOf(v))
              .replace("$" + a.getKey(), String.valueOf(v));
        }
        step(new JSONObject(line));
        settle();
      }
    } finally {
      server.stop();
      DeviceKeyStore.uninstall();
    }
  }

  private void launch(Intent i) {
    main = Robolectric.buildActivity(MainActivity.class, i).setup();
    out("MainActivity created, action " + i.getAction());
    for (String name : PLUGINS) {
      main.get().getBridge().getPlugin(name).getInstance()
          .addListener("*", (event, data) -> out("event " + name + "." + event + " " + data));
    }
  }

  private void step(JSONObject s) throws Exception {
    if (s.has("call")) {
      String[] pm = s.getString("call").split("\\.");
      JSObject data = new JSObject(s.optJSONObject("data") == null ? "{}" : s.getJSONObject("data").toString());
      PluginCall c = main.get().getBridge().call(pm[0], pm[1], data);
      pending.put(c, s.getString("call"));
    } else if (s.has("push")) {
      Map<String, String> data = new HashMap<>();
      JSONObject d = s.getJSONObject("push");
      for (Iterator<String> it = d.keys(); it.hasNext(); ) {
        String k = it.next();
        data.put(k, d.getString(k));
      }
      MessagingService.lastDefault = null;
      push.onMessageReceived(new RemoteMessage.Builder("syvofen@fcm.googleapis.com").setData(data).build());
      if (MessagingService.lastDefault != null) out("push: the push plugin's default handling took it");
    } else if (s.has("tap") || s.has("dismiss")) {
      tap(s);
    } else if (s.has("press")) {
      press(s.getString("press"));
    } else if (s.has("app")) {
      switch (s.getString("app")) {
        case "background": main.pause().stop(); break;
        case "foreground": main.restart().resume(); break;
        case "home": main.userLeaving().pause().stop(); break;
        case "swipe":
          main.pause().stop().destroy();
          if (keepAlive != null) keepAlive.get().onTaskRemoved(null);
          break;
        default: out("unknown app step");
      }
    } else if (s.has("device")) {
      shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked("lock".equals(s.getString("device")));
    } else if (s.has("pip")) {
      main.get().onPictureInPictureModeChanged(s.getBoolean("pip"), new Configuration());
    } else if (s.has("wait")) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(s.getLong("wait")));
    } else if (s.has("signIn")) {
      main.get().onActivityResult(s.getInt("signIn"), Activity.RESULT_OK, new Intent());
      SocialLoginPlugin p = (SocialLoginPlugin) main.get().getBridge().getPlugin("SocialLogin").getInstance();
      out("SocialLogin was handed request code " + p.lastRequestCode);
    } else if (s.has("beacon")) {
      byte[] b = s.getString("beacon").getBytes(StandardCharsets.US_ASCII);
      try (DatagramSocket u = new DatagramSocket()) {
        u.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 47123));
      }
    } else if (s.has("server")) {
      JSONObject c = s.getJSONObject("server");
      JSONObject a = c.optJSONObject("accounts");
      for (Iterator<String> it = a == null ? List.<String>of().iterator() : a.keys(); it.hasNext(); ) {
        String t = it.next();
        server.account(t, a.getString(t));
      }
      JSONObject chats = c.optJSONObject("chats");
      for (Iterator<String> it = chats == null ? List.<String>of().iterator() : chats.keys(); it.hasNext(); ) {
        String id = it.next();
        JSONObject ch = chats.getJSONObject(id);
        List<String> members = new ArrayList<>();
        for (int i = 0; i < ch.getJSONArray("members").length(); i++) members.add(ch.getJSONArray("members").getString(i));
        server.chat(id, ch.optBoolean("lockable"), ch.optBoolean("graceOver"), members);
      }
      JSONObject devs = c.optJSONObject("devices");
      for (Iterator<String> it = devs == null ? List.<String>of().iterator() : devs.keys(); it.hasNext(); ) {
        String uid = it.next();
        JSONArray list = devs.getJSONArray(uid);
        for (int i = 0; i < list.length(); i++) server.device(uid, list.getJSONObject(i).getString("id"), list.getJSONObject(i).getString("pub"));
      }
    } else {
      out("unknown step");
    }
  }

  private StatusBarNotification find(String which) {
    for (StatusBarNotification n : nm.getActiveNotifications()) {
      CharSequence title = n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
      if (which.equals(String.valueOf(n.getId())) || which.equals(String.valueOf(title))) return n;
    }
    return null;
  }

  private void tap(JSONObject s) throws Exception {
    StatusBarNotification sbn = find(s.has("tap") ? s.getString("tap") : s.getString("dismiss"));
    if (sbn == null) { out("no such notification"); return; }
    Notification n = sbn.getNotification();
    if (s.has("dismiss")) {
      nm.cancel(sbn.getTag(), sbn.getId());
      if (n.deleteIntent != null) n.deleteIntent.send();
      return;
    }
    String action = s.optString("action", "");
    if (action.isEmpty()) {
      PendingIntent pi = "fullScreen".equals(s.optString("intent")) ? n.fullScreenIntent : n.contentIntent;
      if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(sbn.getTag(), sbn.getId());
      pi.send();
      return;
    }
    for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
      if (!action.contentEquals(a.title)) continue;
      if (a.getRemoteInputs() == null) { a.actionIntent.send(); return; }
      Intent fill = new Intent();
      Bundle typed = new Bundle();
      for (RemoteInput ri : a.getRemoteInputs()) typed.putCharSequence(ri.getResultKey(), s.optString("text"));
      RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, typed);
      a.actionIntent.send(app, 0, fill);
      return;
    }
    out("no such action");
  }

  private void press(String label) {
    if (ring == null) { out("no call screen"); return; }
    ArrayList<View> found = new ArrayList<>();
    ring.get().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    if (found.isEmpty()) out("no such button");
    else found.get(0).performClick();
  }

  /** Runs the main thread until nothing more happens for a while, printing what changed. */
  private void settle() throws Exception {
    long quietSince = System.currentTimeMillis();
    long end = quietSince + 15000;
    while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 400) {
      shadowOf(Looper.getMainLooper()).idle();
      if (changes()) quietSince = System.currentTimeMillis();
      Thread.sleep(20);
    }
  }

  private boolean changes() {
    boolean any = false;
    for (Iterator<Map.Entry<PluginCall, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<PluginCall, String> e = it.next();
      PluginCall c = e.getKey();
      if (c.result() == null && c.error() == null) continue;
      out(e.getValue() + " -> " + (c.error() != null ? "reject " + c.error() : "resolve " + c.result()));
      for (Iterator<String> k = c.result() == null ? List.<String>of().iterator() : c.result().keys(); k.hasNext(); ) {
        String key = k.next();
        answers.put(key, c.result().opt(key));
      }
      it.remove();
      any = true;
    }
    Intent i;
    while ((i = shadowOf(app).getNextStartedActivity()) != null) {
      any = true;
      String cls = i.getComponent() == null ? "" : i.getComponent().getShortClassName();
      out("activity started: " + (cls.isEmpty() ? "" : cls + " ") + i.getAction() + (i.getData() == null ? "" : " " + i.getData()));
      if (cls.endsWith("MainActivity")) {
        if (main.get().isDestroyed()) launch(i);
        else main.newIntent(i);
        if (shadowOf(main.get()).getShowWhenLocked()) out("MainActivity is shown over the lock screen");
      } else if (cls.endsWith("IncomingCallActivity")) {
        if (ring != null && !ring.get().isFinishing()) ring.newIntent(i);
        else ring = Robolectric.buildActivity(IncomingCallActivity.class, i).setup();
        if (!ring.get().isFinishing()) out("call screen shows " + texts(ring.get().getWindow().getDecorView(), new ArrayList<>()));
      }
    }
    if (ring != null && ring.get().isFinishing()) {
      ring.pause().stop().destroy();
      ring = null;
      out("call screen closed");
      any = true;
    }
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      any = true;
      out("service started: " + i.getComponent().getShortClassName() + " " + i.getExtras());
      if (i.getComponent().getClassName().equals(KeepAliveService.class.getName())) {
        if (keepAlive == null) keepAlive = Robolectric.buildService(KeepAliveService.class, i).create();
        keepAlive.withIntent(i).startCommand(0, ++startId);
      }
    }
    while ((i = shadowOf(app).getNextStoppedService()) != null || (keepAlive != null && shadowOf(keepAlive.get()).isStoppedBySelf())) {
      any = true;
      out("service stopped: KeepAliveService");
      if (keepAlive != null) keepAlive.destroy();
      keepAlive = null;
      if (i == null) break;
    }
    Map<Integer, String> now = new HashMap<>();
    for (StatusBarNotification n : nm.getActiveNotifications()) now.put(n.getId(), describe(n));
    for (Map.Entry<Integer, String> e : now.entrySet()) {
      if (!e.getValue().equals(shown.get(e.getKey()))) { out("notification " + e.getKey() + " " + e.getValue()); any = true; }
    }
    for (Integer id : shown.keySet()) {
      if (!now.containsKey(id)) { out("notification " + id + " cancelled"); any = true; }
    }
    shown.clear();
    shown.putAll(now);
    return any;
  }

  private static List<String> texts(View v, List<String> into) {
    if (v instanceof TextView) into.add(String.valueOf(((TextView) v).getText()));
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int k = 0; k < g.getChildCount(); k++) texts(g.getChildAt(k), into);
    }
    return into;
  }

  private static String describe(StatusBarNotification sbn) {
    Notification n = sbn.getNotification();
    StringBuilder b = new StringBuilder("[" + n.getChannelId() + "] \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
    NotificationCompat.MessagingStyle ms = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
    if (ms != null) {
      for (NotificationCompat.MessagingStyle.Message m : ms.getMessages()) {
        b.append(" | ").append(m.getPerson() == null ? "me" : m.getPerson().getName()).append(": ").append(m.getText());
      }
      b.append(" (").append(n.number).append(")");
    } else {
      b.append(" \"").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"");
    }
    String style = n.extras.getString(Notification.EXTRA_TEMPLATE);
    if (style != null) b.append(" ").append(style.substring(style.lastIndexOf('$') + 1));
    if (n.fullScreenIntent != null) b.append(" full-screen");
    if (n.actions != null) {
      b.append(" actions:");
      for (Notification.Action a : n.actions) b.append(" [").append(a.title).append("]");
    }
    return b.toString();
  }
}

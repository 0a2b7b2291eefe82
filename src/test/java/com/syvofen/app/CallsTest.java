/*
 * Exercises incoming and missed calls end to end. showCall or a call push posts a ringing
 * notification whose full-screen intent opens IncomingCallActivity, and Answer, Decline, the ring
 * timeout and cancelCall each move the call on from there. Declines go to /api/notif/decline on
 * the local server, answers reach the web side as "answer" events or launch actions, and missed
 * calls become per-caller notifications whose count is kept in SyvofenNotify.prefs. A call id that
 * has ended is remembered, so later pushes or screens for it do nothing.
 */
package com.syvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import host.FullScreenPermission;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CallsTest extends AppHarness {

  private void showCall(String json) throws Exception {
    call("SyvofenNotify", "showCall", json);
  }

  /**
   * Sends the full-screen intent the way the system would, then builds the activity from the
   * recorded start intent, so the screen gets the same extras that the notification carried.
   */
  private ActivityController<IncomingCallActivity> openScreen(String title) throws Exception {
    notif(title).fullScreenIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(IncomingCallActivity.class.getName(), i.getComponent().getClassName());
    return Robolectric.buildActivity(IncomingCallActivity.class, i).setup();
  }

  /**
   * Searches the whole window; the Answer and Decline buttons are found by content description
   * rather than by text.
   */
  private static View find(ActivityController<IncomingCallActivity> ring, String text, int how) {
    ArrayList<View> out = new ArrayList<>();
    ring.get().getWindow().getDecorView().findViewsWithText(out, text, how);
    return out.isEmpty() ? null : out.get(0);
  }

  @Test
  public void incomingCallRingsOnceWithFullScreenIntent() throws Exception {
    signIn();
    showCall("{\"callId\":\"k1\",\"name\":\"Bo\",\"kind\":\"video\",\"ringMs\":300000}");
    Notification n = notif("Bo");
    assertEquals(SyvofenNotify.CH_RING, n.getChannelId());
    assertNotNull(n.fullScreenIntent);
    // The CallStyle template appears here because startApp grants the full-screen permission;
    // fullScreenPermissionAndSettings covers the case without it.
    assertEquals("android.app.Notification$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals(2, n.actions.length);
    assertEquals("Incoming video call", text(n));
    // The 300000 ms ring asked for here becomes a 125000 ms timeout, and the 1000 ms group ring
    // below becomes 10000 ms, so ring times are held within these bounds.
    assertEquals(125000, n.getTimeoutAfter());

    // Pausing makes the app not visible, so pushes post notifications instead of leaving the call
    // to the web side.
    main.pause();
    push("type", "gcall", "callId", "k2", "group", "1", "name", "Team", "sender", "Ana", "ringMs", "1000", "to", "u1");
    Notification g = notif("Team");
    assertEquals("Ana · group call", text(g));
    assertEquals(10000, g.getTimeoutAfter());
    // cancelCall removes the ringing notification and remembers k2 as ended, so the same push
    // afterwards posts nothing.
    call("SyvofenNotify", "cancelCall", "{\"callId\":\"k2\"}");
    assertNull(notif("Team"));
    push("type", "gcall", "callId", "k2", "group", "1", "name", "Team", "to", "u1");
    assertNull("an ended call never rings again", notif("Team"));

    // Back in front: a call for the active account u1 is left to the web side, but a call for the
    // second account u2 still rings.
    main.resume();
    push("type", "call", "callId", "k3", "name", "Cy", "to", "u1");
    assertNull("nothing while visible for the active account", notif("Cy"));
    push("type", "call", "callId", "k4", "name", "Dee", "to", "u2");
    assertNotNull("another account's call rings", notif("Dee"));
  }

  @Test
  public void callScreenAnswerOpensTheAppOverTheLockScreen() throws Exception {
    signIn();
    showCall("{\"callId\":\"k1\",\"name\":\"Bo\",\"fromId\":\"u2\",\"to\":\"u1\"}");
    ActivityController<IncomingCallActivity> ring = openScreen("Bo");
    assertNotNull(find(ring, "Bo", View.FIND_VIEWS_WITH_TEXT));
    assertNotNull(find(ring, "Incoming voice call", View.FIND_VIEWS_WITH_TEXT));
    // Answer finishes the ring screen and starts MainActivity with A_ANSWER and the call id.
    find(ring, "Answer", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
    assertTrue(ring.get().isFinishing());
    Intent answer = shadowOf(app).getNextStartedActivity();
    assertEquals(SyvofenNotify.A_ANSWER, answer.getAction());
    assertEquals("k1", answer.getStringExtra("callId"));

    // Delivering the answer intent to the running activity puts it over the lock screen, emits an
    // "answer" event and clears the ringing notification.
    main.newIntent(answer);
    assertTrue(shadowOf(main.get()).getShowWhenLocked());
    until(() -> events.toString().contains("\"action\":\"answer\""));
    assertNull(notif("Bo"));
    // Even with missed:true, cancelling a call that was answered posts no missed-call
    // notification.
    call("SyvofenNotify", "cancelCall", "{\"callId\":\"k1\",\"missed\":true}");
    assertEquals("answered, so no missed call", 0, nm.getActiveNotifications().length);

    // cold start from Answer: shown over the lock screen, the action waits for getLaunchAction
    main.pause().stop().destroy();
    launch(new Intent(app, MainActivity.class).setAction(SyvofenNotify.A_ANSWER).putExtra("callId", "k2"));
    assertTrue(shadowOf(main.get()).getShowWhenLocked());
    JSObject la = call("SyvofenNotify", "getLaunchAction", "{}").result();
    assertEquals("answer", la.getJSONObject("action").getString("action"));
  }

  @Test
  public void callScreenDeclinesAndCloses() throws Exception {
    signIn();
    showCall("{\"callId\":\"k1\",\"name\":\"Bo\",\"to\":\"u1\"}");
    ActivityController<IncomingCallActivity> ring = openScreen("Bo");
    find(ring, "Decline", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
    assertTrue(ring.get().isFinishing());
    ring.pause().stop().destroy();
    // The decline request is sent off the test thread, so the test waits for it; it is the first
    // request the server records in this test.
    until(() -> requests("/api/notif/decline") == 1);
    assertEquals("k1", server.requests.get(0).body.optString("callId"));

    showCall("{\"callId\":\"k2\",\"name\":\"Cy\"}");
    // No ringMs given: the screen is still open 64000 ms after the call was shown and has closed
    // 2000 ms later, so the default ring time lies between 64 s and 66 s.
    long shown = SystemClock.uptimeMillis();
    ring = openScreen("Cy");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shown + 64000 - SystemClock.uptimeMillis()));
    assertFalse(ring.get().isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue("closes after the ring time", ring.get().isFinishing());

    showCall("{\"callId\":\"k3\",\"name\":\"Dee\"}");
    ring = openScreen("Dee");
    call("SyvofenNotify", "cancelCall", "{\"callId\":\"k3\"}");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("cancelCall closes it", ring.get().isFinishing());

    // A screen opened for a call id that cancelCall already ended finishes straight after setup.
    ActivityController<IncomingCallActivity> ended = Robolectric.buildActivity(IncomingCallActivity.class,
        new Intent(app, IncomingCallActivity.class).putExtra("callId", "k3")).setup();
    assertTrue("an ended call closes at once", ended.get().isFinishing());
  }

  @Test
  public void missedCallsCountPerCallerUntilOpenedOrDismissed() throws Exception {
    signIn();
    String cy = "{\"callId\":\"%s\",\"name\":\"Cy\",\"fromId\":\"u3\",\"to\":\"u1\"}";
    showCall(String.format(cy, "k1"));
    // With pause:true the ring is removed but no missed call is posted and k1 is not marked ended,
    // so showing k1 again rings.
    call("SyvofenNotify", "cancelCall", "{\"callId\":\"k1\",\"pause\":true,\"missed\":true}");
    assertEquals(0, nm.getActiveNotifications().length);
    showCall(String.format(cy, "k1"));
    assertNotNull("a paused call rings again", notif("Cy"));
    // handled:true also suppresses the missed notification and ends the call.
    call("SyvofenNotify", "cancelCall", "{\"callId\":\"k1\",\"handled\":true,\"missed\":true}");
    assertEquals(0, nm.getActiveNotifications().length);

    showCall(String.format(cy, "k2"));
    call("SyvofenNotify", "cancelCall", "{\"callId\":\"k2\",\"missed\":true}");
    Notification m = notif("Cy");
    assertEquals(SyvofenNotify.CH_MISSED, m.getChannelId());
    assertEquals("Missed voice call", text(m));
    main.pause();
    // A call push followed by a call_end push with missed=1 from the same fromId u3 raises the
    // count on that caller's notification from 1 to 2.
    push("type", "call", "callId", "k3", "name", "Cy", "fromId", "u3", "to", "u1");
    push("type", "call_end", "callId", "k3", "missed", "1");
    m = notif("Cy");
    assertEquals("2 missed calls", text(m));
    // Tapping the notification opens the app with a "missed" event and resets the count, as the
    // next check shows.
    m.contentIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    main.newIntent(shadowOf(app).getNextStartedActivity());
    assertTrue(events.toString().contains("\"action\":\"missed\""));

    showCall(String.format(cy, "k4"));
    call("SyvofenNotify", "cancelCall", "{\"callId\":\"k4\",\"missed\":true}");
    assertEquals("opening it forgot the count", "Missed voice call", text(notif("Cy")));
    // Call back is a plain action, so no typed text is needed.
    act(notif("Cy"), "Call back", null);
    main.newIntent(shadowOf(app).getNextStartedActivity());
    assertTrue(events.toString().contains("\"action\":\"callback\""));

    showCall(String.format(cy, "k5"));
    call("SyvofenNotify", "cancelCall", "{\"callId\":\"k5\",\"missed\":true}");
    // Dismissing removes the caller's count, which is stored under "missed_" followed by fromId.
    notif("Cy").deleteIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse("dismissing forgot the count", SyvofenNotify.prefs(app).contains("missed_u3"));

    // Dee and Eve have no fromId, yet each gets its own single count instead of sharing one.
    showCall("{\"callId\":\"k7\",\"name\":\"Dee\"}");
    call("SyvofenNotify", "cancelCall", "{\"callId\":\"k7\",\"missed\":true}");
    showCall("{\"callId\":\"k8\",\"name\":\"Eve\"}");
    call("SyvofenNotify", "cancelCall", "{\"callId\":\"k8\",\"missed\":true}");
    assertEquals("callers without an id count apart", "Missed voice call", text(notif("Eve")));

    // A group call is labelled as such when missed and gets no actions, so no Call back.
    showCall("{\"callId\":\"k6\",\"name\":\"Team\",\"group\":true,\"chatId\":\"g1\",\"from\":\"Ana\"}");
    call("SyvofenNotify", "cancelCall", "{\"callId\":\"k6\",\"missed\":true}");
    assertEquals("Missed group call", text(notif("Team")));
    assertNull("no Call back for a group", notif("Team").actions);
  }

  @Test
  public void declineFromTheNotification() throws Exception {
    signIn();
    // The call is addressed to u2, so the server sees the decline as u2.
    showCall("{\"callId\":\"k1\",\"name\":\"Bo\",\"to\":\"u2\"}");
    act(notif("Bo"), "Decline", null);
    until(() -> requests("/api/notif/decline") == 1);
    assertEquals("u2", server.requests.get(0).uid);
    assertNull(notif("Bo"));

    // A call id starting with lan_ is not sent to the server; the decline goes to the web side as
    // an event.
    showCall("{\"callId\":\"lan_1\",\"name\":\"Cy\"}");
    act(notif("Cy"), "Decline", null);
    assertTrue(events.toString().contains("{\"action\":\"decline\",\"callId\":\"lan_1\"}"));

    showCall("{\"callId\":\"k2\",\"name\":\"Team\",\"group\":true}");
    act(notif("Team"), "Decline", null);
    assertNull(notif("Team"));
    // The pause lets any stray request arrive before checking that only the first decline reached
    // the server.
    Thread.sleep(300);
    assertEquals("LAN and group declines reach no server", 1, server.requests.size());
  }

  @Test
  public void lockScreenKeyguardAndUnlock() throws Exception {
    call("SyvofenNotify", "lockScreen", "{\"on\":true}");
    assertTrue(shadowOf(main.get()).getShowWhenLocked());
    // "over" follows the lockScreen setting, while "locked" follows the keyguard.
    assertEquals("{\"locked\":false,\"over\":true}", call("SyvofenNotify", "keyguard", "{}").result().toString());
    call("SyvofenNotify", "lockScreen", "{\"on\":false}");
    assertFalse(shadowOf(main.get()).getShowWhenLocked());
    // With the keyguard not locked, unlock resolves ok at once.
    assertTrue(call("SyvofenNotify", "unlock", "{}").result().getBoolean("ok"));

    KeyguardManager km = app.getSystemService(KeyguardManager.class);
    shadowOf(km).setKeyguardLocked(true);
    assertEquals("{\"locked\":true,\"over\":false}", call("SyvofenNotify", "keyguard", "{}").result().toString());
    // With the keyguard locked, unlock stays pending until the keyguard changes.
    PluginCall u = main.get().getBridge().call("SyvofenNotify", "unlock", new JSObject());
    shadowOf(Looper.getMainLooper()).idle();
    assertNull("waits for the user", u.result());
    shadowOf(km).setKeyguardLocked(false);
    until(() -> u.result() != null);
    assertTrue(u.result().getBoolean("ok"));

    // If the keyguard stays locked, unlock resolves with ok false.
    shadowOf(km).setKeyguardLocked(true);
    PluginCall v = main.get().getBridge().call("SyvofenNotify", "unlock", new JSObject());
    shadowOf(km).setKeyguardLocked(true);
    until(() -> v.result() != null);
    assertFalse(v.result().getBoolean("ok"));
  }

  @Test
  public void fullScreenPermissionAndSettings() throws Exception {
    assertTrue(call("SyvofenNotify", "canFullScreen", "{}").result().getBoolean("ok"));
    FullScreenPermission.set(app, false);
    assertFalse(call("SyvofenNotify", "canFullScreen", "{}").result().getBoolean("ok"));
    showCall("{\"callId\":\"k1\",\"name\":\"Bo\"}");
    // Without the permission the notification has no CallStyle template and plain actions instead,
    // with Answer second.
    assertNull("plain actions without the permission", notif("Bo").extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals("Answer", notif("Bo").actions[1].title.toString());

    call("SyvofenNotify", "openFullScreenSettings", "{}");
    Intent i = shadowOf(app).getNextStartedActivity();
    // Opens the system page for this app's full-screen permission, with the package given as the
    // data URI.
    assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", i.getAction());
    assertEquals("package:com.syvofen.app", i.getDataString());
  }
}

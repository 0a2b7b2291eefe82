/*
 * Covers chat message notifications. A message push goes through SyvofenMessagingService, which
 * posts one MessagingStyle notification per chat plus a summary, acknowledges delivery at
 * /api/notif/delivered as the addressed account and opens sealed text with that account's saved
 * device key. The tests also check session and key storage through setSession, clearSession,
 * e2eSave and e2eHas, the labels SyvofenE2E builds, and the Reply, Mark as read, dismiss and tap
 * paths of a chat notification.
 */
package com.syvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import androidx.core.app.NotificationCompat;
import com.capacitorjs.plugins.pushnotifications.MessagingService;
import host.AppServer;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MessagesTest extends AppHarness {

  /**
   * Fills the ten fixed fields of a "msg" push and appends extra pairs such as "to", "u2".
   */
  private void msg(String chatId, String msgId, String from, String text, String... more) {
    String[] kv = new String[10 + more.length];
    String[] base = {"type", "msg", "chatId", chatId, "msgId", msgId, "sender", from, "text", text};
    System.arraycopy(base, 0, kv, 0, 10);
    System.arraycopy(more, 0, kv, 10, more.length);
    push(kv);
  }

  private static List<NotificationCompat.MessagingStyle.Message> lines(Notification n) {
    return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
  }

  private static String last(Notification n) {
    List<NotificationCompat.MessagingStyle.Message> l = lines(n);
    return String.valueOf(l.get(l.size() - 1).getText());
  }

  /**
   * Saves JWK1 as device d1 for u1 and JWK2 as d2 for u2; any error means a key was refused.
   */
  private void saveKeys() throws Exception {
    assertNull(call("SyvofenNotify", "e2eSave", "{\"uid\":\"u1\",\"id\":\"d1\",\"jwk\":" + JWK1 + "}").error());
    assertNull(call("SyvofenNotify", "e2eSave", "{\"uid\":\"u2\",\"id\":\"d2\",\"jwk\":" + JWK2 + "}").error());
  }

  /**
   * Waits for a request to path and returns the first one recorded, not the latest.
   */
  private AppServer.Request request(String path) throws InterruptedException {
    until(() -> requests(path) > 0);
    for (AppServer.Request r : server.requests) if (r.path.equals(path)) return r;
    return null;
  }

  @Test
  public void openChatIsNotNotifiedWhileVisible() throws Exception {
    signIn();
    // signIn ran with the activity resumed, so the app counts as visible.
    assertTrue(SyvofenNotify.appVisible);
    call("SyvofenNotify", "state", "{\"visible\":true,\"chatId\":\"c1\"}");
    // While visible, a message for the open chat c1 posts nothing; once paused, the same chat
    // notifies.
    call("SyvofenNotify", "showMessage", "{\"chatId\":\"c1\",\"msgId\":\"m1\",\"from\":\"Bo\",\"text\":\"hi\"}");
    assertNull(notif("Bo"));
    main.pause();
    call("SyvofenNotify", "showMessage", "{\"chatId\":\"c1\",\"msgId\":\"m2\",\"from\":\"Bo\",\"text\":\"again\"}");
    assertEquals("again", last(notif("Bo")));
    main.resume();
    call("SyvofenNotify", "state", "{\"visible\":true,\"chatId\":\"c1\"}");
    assertNull("opening the chat clears it", notif("Bo"));
    main.pause().stop().destroy();
    assertEquals("", SyvofenNotify.openChat);
  }

  @Test
  public void sessionsClearOneAccountOrAll() throws Exception {
    signIn();
    saveKeys();
    main.pause();
    // The push is addressed to u2, the second account from signIn, and the delivered ack is sent
    // as u2.
    msg("c9", "m1", "Bo", "hi", "to", "u2");
    assertEquals("a push for a saved account acts as that account", "u2", request("/api/notif/delivered").uid);
    assertNotNull(notif("Bo"));

    // keepOthers:true clears only u2's notifications, saved key and accts entry, while u1's key d1
    // stays.
    call("SyvofenNotify", "clearSession", "{\"uid\":\"u2\",\"keepOthers\":true}");
    assertEquals(0, nm.getActiveNotifications().length);
    assertEquals("", call("SyvofenNotify", "e2eHas", "{\"uid\":\"u2\"}").result().getString("id"));
    assertEquals("d1", call("SyvofenNotify", "e2eHas", "{\"uid\":\"u1\"}").result().getString("id"));
    assertEquals("{}", SyvofenNotify.prefs(app).getString("accts", null));
    assertFalse(SyvofenNotify.signedIn(app));

    signIn();
    // Without a uid every key is dropped and the accts entry itself is removed.
    call("SyvofenNotify", "clearSession", "{}");
    assertEquals("", call("SyvofenNotify", "e2eHas", "{\"uid\":\"u1\"}").result().getString("id"));
    assertFalse(SyvofenNotify.prefs(app).contains("accts"));
  }

  @Test
  public void deviceKeysAreSavedAndChecked() throws Exception {
    assertNull(call("SyvofenNotify", "e2eSave", "{\"uid\":\"u1\",\"id\":\"d1\",\"jwk\":" + JWK1 + "}").error());
    assertEquals("d1", call("SyvofenNotify", "e2eHas", "{\"uid\":\"u1\"}").result().getString("id"));
    assertEquals("", call("SyvofenNotify", "e2eHas", "{\"uid\":\"u9\"}").result().getString("id"));
    // Cutting x to 42 characters makes e2eSave fail with the code e2e_save.
    JSONObject shortX = new JSONObject(JWK1);
    shortX.put("x", shortX.getString("x").substring(0, 42));
    assertEquals("e2e_save", call("SyvofenNotify", "e2eSave", "{\"uid\":\"u3\",\"id\":\"d3\",\"jwk\":" + shortX + "}").error());
  }

  @Test
  public void messagesStackPerChatWithSummaryAndAcks() throws Exception {
    signIn();
    server.chat("c1", false, false, List.of("u1", "u2"));
    main.pause();
    // Ten messages for c1: the notification shows only the last 7 lines, while its number counts
    // all 10.
    for (int i = 1; i <= 10; i++) msg("c1", "m" + i, "Bo", "t" + i, "to", "u1");
    Notification n = notif("Bo");
    assertEquals(SyvofenNotify.CH_CHAT, n.getChannelId());
    assertEquals(7, lines(n).size());
    assertEquals("t10", last(n));
    assertEquals(10, n.number);
    msg("c2", "m11", "Cy", "hey");
    // The repeated msgId m11 does not add to the count, so the summary reads 10 + 1 = 11 messages
    // from 2 chats.
    msg("c2", "m11", "Cy", "hey again");
    assertEquals(1, notif("Cy").number);
    assertEquals("11 messages from 2 chats", text(notif("Syvofen")));

    // Every push is acked, including the repeat: 10 + 2 = 12 requests, and the first is for m1.
    until(() -> requests("/api/notif/delivered") == 12);
    AppServer.Request ack = request("/api/notif/delivered");
    assertEquals("u1", ack.uid);
    assertEquals("{\"chatId\":\"c1\",\"msgId\":\"m1\"}", ack.body.toString());

    // Once signed out, a push gives neither a notification nor an ack.
    call("SyvofenNotify", "clearSession", "{}");
    msg("c3", "m20", "Dee", "hi");
    assertNull("nothing when signed out", notif("Dee"));
    Thread.sleep(200);
    assertEquals(12, requests("/api/notif/delivered"));
  }

  @Test
  public void encryptedPushesOpenWithTheAddressedAccountsKey() throws Exception {
    signIn();
    saveKeys();
    main.pause();
    // Seals "secret hi" from u2 for u1's device d1; pre is put before the opened text, and the
    // push text is the fallback shown when opening fails.
    JSONObject forD1 = new JSONObject().put("u1", new JSONArray().put(new JSONObject().put("id", "d1").put("pub", SyvofenE2E.load(app, "u1").pub)));
    JSONObject sealed = SyvofenE2E.seal(app, "u2", forD1, "secret hi");
    msg("c1", "m1", "Bo", "Bo: locked", "to", "u1", "pre", "Bo: ", "e2e", sealed.toString());
    assertEquals("Bo: secret hi", last(notif("Bo")));

    JSONObject forD2 = new JSONObject().put("u2", new JSONArray().put(new JSONObject().put("id", "d2").put("pub", SyvofenE2E.load(app, "u2").pub)));
    // The image kind adds a camera label in front of the opened text.
    msg("c2", "m2", "Cy", "locked", "to", "u2", "kind", "image", "e2e", SyvofenE2E.seal(app, "u1", forD2, "beach").toString());
    assertEquals("the other saved account's key opens it", "📷 beach", last(notif("Cy")));

    // The push is addressed to u1 but sealed only for d2, so it stays at its fallback text.
    msg("c3", "m3", "Dee", "locked", "to", "u1", "e2e", SyvofenE2E.seal(app, "u2", forD2, "not yours").toString());
    assertEquals("locked", last(notif("Dee")));
    // Replacing ct makes opening fail, which again leaves the fallback text.
    sealed.put("ct", SyvofenE2E.b64(new byte[40]));
    msg("c4", "m4", "Eve", "locked", "to", "u1", "e2e", sealed.toString());
    assertEquals("locked", last(notif("Eve")));
  }

  @Test
  public void labelsNameWhatAMessageHolds() throws Exception {
    // label chooses a prefix from the ov entry (poll, loc, contact) or from the kind, falls back
    // to the third argument for blank text, and keeps at most 300 characters.
    assertEquals("📊 Lunch?", SyvofenE2E.label(new JSONObject("{\"ov\":{\"poll\":{\"q\":\"Lunch?\"}}}"), "text", "x"));
    assertEquals("📍 Cafe", SyvofenE2E.label(new JSONObject("{\"ov\":{\"loc\":{\"name\":\"Cafe\"}}}"), null, "x"));
    assertEquals("👤 Ana · 123", SyvofenE2E.label(new JSONObject("{\"ov\":{\"contact\":{\"name\":\"Ana\",\"phone\":\"123\"}}}"), null, "x"));
    assertEquals("x", SyvofenE2E.label(new JSONObject("{\"ov\":{},\"t\":\"hi\"}"), null, "x"));
    assertEquals("🎥 clip", SyvofenE2E.label(new JSONObject("{\"t\":\"clip\"}"), "video", "x"));
    assertEquals("x", SyvofenE2E.label(new JSONObject("{\"t\":\"voice\"}"), "audio", "x"));
    assertEquals("x", SyvofenE2E.label(new JSONObject("{\"t\":\" \"}"), null, "x"));
    assertEquals(300, SyvofenE2E.label(new JSONObject().put("t", "a".repeat(400)), null, "x").length());
  }

  @Test
  public void replyIsSealedWhenLockableElsePlainAndFailureIsShown() throws Exception {
    signIn();
    saveKeys();
    // c1 is set up with both flags true and u2's device d2 registered, so a reply there can be
    // sealed; c2 has both flags false.
    server.chat("c1", true, true, List.of("u1", "u2"));
    server.device("u2", "d2", SyvofenE2E.load(app, "u2").pub);
    server.chat("c2", false, false, List.of("u1", "u2"));
    main.pause();

    msg("c1", "m1", "Bo", "hi", "to", "u1");
    // The reply to c1 goes out sealed with no plain text field and opens with u2's key; once sent,
    // the chat notification is cleared.
    act(notif("Bo"), "Reply", "hello Bo");
    JSONObject body = request("/api/notif/reply").body;
    assertFalse(body.has("text"));
    assertEquals("hello Bo", SyvofenE2E.open(app, "u2", body.getJSONObject("e2e").toString()).getString("t"));
    until(() -> notif("Bo") == null);

    msg("c2", "m2", "Cy", "yo", "to", "u1");
    act(notif("Cy"), "Reply", "plain");
    until(() -> requests("/api/notif/reply") == 2);
    assertEquals("{\"chatId\":\"c2\",\"text\":\"plain\"}", server.requests.get(server.requests.size() - 1).body.toString());

    // c3 is unknown to the server, so the reply fails and the chat is reposted with a "Not sent"
    // line.
    msg("c3", "m3", "Dee", "x", "to", "u1");
    act(notif("Dee"), "Reply", "lost");
    until(() -> notif("Dee") != null && last(notif("Dee")).contains("Not sent"));
    Notification dee = notif("Dee");
    nm.cancel(SyvofenNotify.nid("chat", "c3"));
    // A blank reply still reposts the chat notification, even after it was cancelled.
    act(dee, "Reply", " ");
    assertNotNull("an empty reply reposts the chat", notif("Dee"));
  }

  @Test
  public void readDismissAndTapClearTheChat() throws Exception {
    signIn();
    server.chat("c1", false, false, List.of("u1", "u2"));
    main.pause();
    msg("c1", "m1", "Bo", "hi", "to", "u1");
    // Mark as read removes the notification and posts the chat id to /api/notif/read.
    act(notif("Bo"), "Mark as read", null);
    assertNull(notif("Bo"));
    assertEquals("{\"chatId\":\"c1\"}", request("/api/notif/read").body.toString());

    msg("c1", "m2", "Bo", "hi");
    // Dismissing forgets the chat's stored state, kept under "chat_" followed by the chat id.
    notif("Bo").deleteIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse("dismiss forgets the chat", SyvofenNotify.prefs(app).contains("chat_c1"));

    msg("c1", "m3", "Bo", "again");
    // A tap opens the app with a chat event and clears the notification.
    notif("Bo").contentIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    main.newIntent(shadowOf(app).getNextStartedActivity());
    assertTrue(events.toString().contains("{\"action\":\"chat\",\"chatId\":\"c1\""));
    assertNull(notif("Bo"));
  }

  @Test
  public void readPushClearsAndOtherPushesGoToThePushPlugin() throws Exception {
    signIn();
    main.pause();
    msg("c1", "m1", "Bo", "hi");
    // A read push clears the chat without reaching the push plugin, while an unknown type such as
    // promo is handed on as MessagingService.lastDefault.
    push("type", "read", "chatId", "c1");
    assertNull(notif("Bo"));
    assertNull(MessagingService.lastDefault);
    push("type", "promo", "title", "News");
    assertEquals("promo", MessagingService.lastDefault.getData().get("type"));
  }
}

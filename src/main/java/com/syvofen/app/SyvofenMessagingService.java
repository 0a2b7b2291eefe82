package com.syvofen.app;

import android.content.SharedPreferences;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * FCM service that renders message and call pushes itself.
 *  - Messages: decrypted locally when an e2e payload is present and a key is
 *    stored, then shown; receipt is acknowledged to the server.
 *  - Calls, call-end and chat-read pushes are handled here as well.
 * Any other type falls through to the plugin's default handling.
 */
public class SyvofenMessagingService extends MessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // A copy is modified rather than the message's own map.
    Map<String, String> data = remoteMessage.getData();
    // copy `sender` into `from` when `from` is missing
    if (data.get("sender") != null && data.get("from") == null) {
      data = new HashMap<>(data);
      data.put("from", data.get("sender"));
    }
    String type = data.get("type");
    if (type != null) {
      switch (type) {
        case "msg":
          // Shown only when signed in and either the app is hidden or the push targets another
          // saved account.
          if (SyvofenNotify.signedIn(this) && (!SyvofenNotify.appVisible || SyvofenNotify.otherAccount(this, data.get("to")))) {
            SyvofenNotify.showMessage(this, unlocked(data));
          }
          // Receipt is acknowledged whether or not a notification was shown.
          delivered(data);
          return;
        case "call":
        case "gcall":
          if (SyvofenNotify.signedIn(this) && (!SyvofenNotify.appVisible || SyvofenNotify.otherAccount(this, data.get("to")))) SyvofenNotify.showCall(this, data);
          return;
        case "call_end":
          SyvofenNotify.cancelCall(this, data.get("callId"), "1".equals(data.get("missed")), data);
          return;
        case "read":
          SyvofenNotify.clearChat(this, data.get("chatId"));
          return;
        default: break;
      }
    }
    // Missing or unknown types go to the plugin's default handling.
    super.onMessageReceived(remoteMessage);
  }

  /**
   * Returns the input unchanged whenever decryption is not possible.
   */
  private Map<String, String> unlocked(Map<String, String> data) {
    String e2e = data.get("e2e");
    if (e2e == null || e2e.isEmpty()) return data;
    SharedPreferences p = SyvofenNotify.prefs(this);
    String uid = p.getString("uid", "");
    // A push for another saved account is opened with that account's key.
    if (SyvofenNotify.otherAccount(this, data.get("to"))) uid = data.get("to");
    // A key is used only for messages addressed to its own account.
    if (uid.isEmpty() || !uid.equals(data.get("to"))) return data;
    JSONObject pt = SyvofenE2E.open(this, uid, e2e);
    if (pt == null) return data;
    Map<String, String> out = new HashMap<>(data);
    String text = data.get("text") != null ? data.get("text") : "";
    String pre = data.get("pre") != null ? data.get("pre") : "";
    // Avoids doubling the prefix: pre "Ana: " with text "Ana: hi" gives "hi", then "Ana: " plus
    // the label.
    if (!pre.isEmpty() && text.startsWith(pre)) text = text.substring(pre.length());
    out.put("text", pre + SyvofenE2E.label(pt, data.get("kind"), text));
    out.remove("e2e");
    return out;
  }

  private void delivered(Map<String, String> data) {
    if (!SyvofenNotify.signedIn(this) || data.get("chatId") == null || data.get("msgId") == null) return;
    try {
      JSONObject b = new JSONObject();
      b.put("chatId", data.get("chatId"));
      b.put("msgId", data.get("msgId"));
      // Sent on behalf of the account the push was addressed to.
      SyvofenNotify.api(this, "/api/notif/delivered", b, data.get("to"));
    } catch (Exception ignored) {}
  }
}

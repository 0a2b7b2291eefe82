package com.syvofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.getcapacitor.JSObject;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification action buttons + dismiss. Read / reply / call-decline hit the site API
 * straight over HTTP. If the reply request fails, it is handed to
 * SyvofenNotify.replyFailed().
 */
public class NotifReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        final Context app = ctx.getApplicationContext();
        String action = intent.getAction();
        if (action == null) return;
        final String chatId = intent.getStringExtra("chatId");
        final String to = intent.getStringExtra("to");

        switch (action) {

            case SyvofenNotify.A_DISMISS:
                if (intent.getStringExtra("missedKey") != null) {
                    // Missed-call notification: just forget it.
                    SyvofenNotify.clearMissed(app, intent.getStringExtra("missedKey"));
                } else if (chatId != null) {
                    synchronized (SyvofenNotify.class) {
                        SyvofenNotify.prefs(app).edit().remove("chat_" + chatId).apply();
                    }
                }
                SyvofenNotify.postSummary(app);
                break;

            case SyvofenNotify.A_READ:
                if (chatId == null) break;
                SyvofenNotify.clearChat(app, chatId);
                final PendingResult readPr = goAsync();
                new Thread(() -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("chatId", chatId);
                        SyvofenNotify.api(app, "/api/notif/read", body, to);
                    } catch (Exception ignored) {
                    } finally {
                        readPr.finish();
                    }
                }).start();
                break;

            case SyvofenNotify.A_REPLY: {
                Bundle input = RemoteInput.getResultsFromIntent(intent);
                CharSequence cs = input == null ? null : input.getCharSequence(SyvofenNotify.KEY_REPLY);
                if (chatId == null || cs == null || cs.toString().trim().isEmpty()) {
                    if (chatId != null) SyvofenNotify.postChat(app, chatId, true); // empty -> expanded reply
                    break;
                }
                final String text = cs.toString().trim();
                final PendingResult rPr = goAsync();
                new Thread(() -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("chatId", chatId);
                        // Send the sealed reply when it can be locked, plain text otherwise.
                        JSONObject e2e = lockReply(app, chatId, text, to);
                        if (e2e != null) body.put("e2e", e2e);
                        else body.put("text", text);
                        int code = SyvofenNotify.api(app, "/api/notif/reply", body, to);
                        if (code >= 200 && code < 300) SyvofenNotify.clearChat(app, chatId);
                        else SyvofenNotify.replyFailed(app, chatId, text);
                    } catch (Exception e) {
                        SyvofenNotify.replyFailed(app, chatId, text);
                    } finally {
                        rPr.finish();
                    }
                }).start();
                break;
            }

            case SyvofenNotify.A_DECLINE: {
                String callId = intent.getStringExtra("callId");
                boolean group = "1".equals(intent.getStringExtra("group"));
                SyvofenNotify.callHandled(app, callId);
                if (group || callId == null) break;
                // LAN call: reject the ring through the plugin instead of the server.
                if (callId.startsWith("lan_")) {
                    JSObject ev = new JSObject();
                    ev.put("action", "decline");
                    ev.put("callId", callId);
                    SyvofenNotifyPlugin.tell(ev);
                    break;
                }
                final PendingResult cPr = goAsync();
                new Thread(() -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("callId", callId);
                        SyvofenNotify.api(app, "/api/notif/decline", body, to);
                    } catch (Exception ignored) {
                    } finally {
                        cPr.finish();
                    }
                }).start();
                break;
            }
        }
    }

    /**
     * Native E2E lock for the quick reply. Returns the sealed payload from SyvofenE2E.seal(),
     * or null when the chat is not lockable, no local key is stored for the account,
     * the server is unreachable or anything fails — null means a plain send.
     */
    static JSONObject lockReply(Context ctx, String chatId, String text, String to) {
        try {
            // Resolve the account: "to" if it names another account, else the current uid.
            String account = SyvofenNotify.otherAccount(ctx, to)
                    ? to
                    : SyvofenNotify.prefs(ctx).getString("uid", "");
            if (account.isEmpty() || SyvofenE2E.load(ctx, account) == null) return null;
            JSONObject keys = SyvofenNotify.apiJson(ctx, "/api/notif/keys",
                    new JSONObject().put("chatId", chatId), account);
            if (keys == null || !keys.optBoolean("lockable")) return null;
            JSONObject users = keys.optJSONObject("users");
            if (users == null) return null;
            if (!keys.optBoolean("graceOver")) {
                // Mid-grace: only lock when every other member has keys.
                for (Iterator<String> it = users.keys(); it.hasNext();) {
                    String other = it.next();
                    JSONArray recs = users.optJSONArray(other);
                    if (!other.equals(account) && (recs == null || recs.length() == 0)) return null;
                }
            }
            return SyvofenE2E.seal(ctx, account, users, text);
        } catch (Exception ignored) {
            return null; // failure -> plain send
        }
    }
}

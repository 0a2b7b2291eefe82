/*
 * Builds and tracks the app's system notifications for incoming calls, missed calls and chat
 * messages, and sends the HTTP POSTs their actions need. All state lives in one private
 * SharedPreferences file: account tokens and localized strings handed over from the JS side, a
 * registry of ringing calls, tombstones of ended calls, per-caller missed counts, per-chat message
 * history and seen message ids. A call push goes through showCall, which posts a ringing
 * notification and records the call; cancelCall, callHandled or pauseCall then remove it, and
 * cancelCall alone turns a recorded ring into a missed-call row. A chat push goes through
 * showMessage, which appends to the chat's stored state and reposts that chat's conversation plus
 * a group summary. Taps come back through actionFrom, which turns the intent into a plugin payload
 * and clears the state the tapped item belongs to.
 */
package com.syvofen.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native notifications for incoming calls, missed calls and chat messages,
 * plus the HTTP calls their actions need, using java.net.HttpURLConnection.
 */
public final class SyvofenNotify {

    /**
     * ARGB colour used for the small-icon tint, the message channel's light and the first avatar
     * background.
     */
    static final int ACCENT = 0xFF00A884;

    /**
     * Channel ids; the system keeps a channel's sound, vibration and importance once created, so
     * recreating an existing id in channels() only updates its name.
     */
    static final String CH_RING = "syvofen_ring_v1";
    static final String CH_CHAT = "syvofen_chat_v1";
    static final String CH_MISSED = "syvofen_missed_v1";

    /**
     * Intent actions; the first three and the callback/missed/open actions start MainActivity or
     * IncomingCallActivity, the others go to NotifReceiver as broadcasts.
     */
    static final String A_ANSWER = "com.syvofen.app.CALL_ANSWER";
    static final String A_OPEN_CALL = "com.syvofen.app.CALL_OPEN";
    static final String A_DECLINE = "com.syvofen.app.CALL_DECLINE";
    static final String A_REPLY = "com.syvofen.app.MSG_REPLY";
    static final String A_MSG_OPEN = "com.syvofen.app.MSG_OPEN";
    static final String A_READ = "com.syvofen.app.MSG_READ";
    static final String A_DISMISS = "com.syvofen.app.MSG_DISMISS";
    static final String A_CALLBACK = "com.syvofen.app.CALL_BACK";
    static final String A_MISSED = "com.syvofen.app.MISSED_OPEN";

    /**
     * Result key of the RemoteInput attached to the reply action.
     */
    static final String KEY_REPLY = "syvofen_reply";
    /**
     * Fixed id of the chat group summary; nid() always sets bit 0x100000, so its ids are at least
     * 1048576 and can never equal 7000.
     */
    static final int SUMMARY_ID = 7000;

    // Group key for all chat notifications.
    static final String GROUP_MSGS = "com.syvofen.app.MESSAGES";

    /**
     * Name of the private SharedPreferences file holding every key this class reads and writes.
     */
    static final String PREFS = "syvofen_native";

    // Set while the activity is shown over the lock screen.
    static volatile boolean overLock = false;

    // Foreground state: message pushes for the open chat are dropped while
    // the app is visible.
    static volatile boolean appVisible = false;
    /**
     * Chat id currently open in the app; compared with a push's chatId only while appVisible is
     * true.
     */
    static volatile String openChat = "";

    private SyvofenNotify() {}

    // MARK: — storage

    static SharedPreferences prefs(Context c) {
        // Every call reopens the same named preferences, so all methods see one shared store.
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True when the active account has an access token (signed in). */
    static boolean signedIn(Context c) {
        // The active account's token sits under "token"; a missing or empty value means signed
        // out.
        return !prefs(c).getString("token", "").isEmpty();
    }

    /** Bearer token for a push's target account: the active token for null,
     *  empty or the active uid; otherwise the cached account's saved token
     *  ("" when it isn't cached). */
    static String tokenFor(Context c, String acct) {
        // Only a non-empty uid that differs from the active "uid" is looked up in "accts", a JSON
        // map from uid to token; e.g. acct "u2" with accts {"u2":"t2"} yields "t2", an unknown uid
        // yields "", and broken JSON also yields "".
        if (acct != null && !acct.isEmpty() && !acct.equals(prefs(c).getString("uid", ""))) {
            try {
                JSONObject a = new JSONObject(prefs(c).getString("accts", "{}"));
                return a.optString(acct, "");
            } catch (Exception e) { return ""; }
        }
        return prefs(c).getString("token", "");
    }

    /** True when the push is for a cached account that isn't the active one. */
    static boolean otherAccount(Context c, String toUid) {
        // An empty target, or the active uid itself, is never another account.
        if (toUid == null || toUid.isEmpty()) return false;
        if (toUid.equals(prefs(c).getString("uid", ""))) return false;
        // A cached token is what makes the uid count as a known other account; uncached uids
        // return false.
        return !tokenFor(c, toUid).isEmpty();
    }

    /** Localized string the JS handed over, with the given fallback. */
    static String str(Context c, String key, String def) {
        // "strings" is a JSON object of localized texts; an empty entry counts as missing, so the
        // fallback wins.
        try {
            JSONObject s = new JSONObject(prefs(c).getString("strings", "{}"));
            String v = s.optString(key, "");
            if (!v.isEmpty()) return v;
        } catch (Exception ignore) {}
        return def;
    }

    static String fill(String tmpl, String k, Object v) {
        // Replaces every occurrence of "{k}", e.g. fill("{n} new messages", "n", 3) gives "3 new
        // messages".
        return tmpl.replace("{" + k + "}", String.valueOf(v));
    }

    static long num(String s, long def) {
        // A null or non-numeric string throws inside parseLong and yields def.
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    static String nz(String s) { return s == null ? "" : s; }

    /**
     * Derives a stable notification id from kind and id, so reposting the same chat, call or
     * missed key replaces the existing notification. The mask keeps 30 bits, making the value
     * non-negative, and the OR keeps it at least 0x100000, above SUMMARY_ID.
     */
    static int nid(String kind, String id) {
        return (0x100000 | ((kind + ":" + nz(id)).hashCode() & 0x3FFFFFFF));
    }

    // MARK: — channels (idempotent; safe to call every time)

    static void channels(Context c) {
        // Channels exist only from Android O; below that, priority and sound come from the
        // builders instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Ringing calls use the default ringtone with ringtone usage attributes and are visible in
        // full on the lock screen.
        NotificationChannel ring = new NotificationChannel(
            CH_RING, str(c, "chCalls", "Incoming calls"), NotificationManager.IMPORTANCE_HIGH);
        ring.setSound(Settings.System.DEFAULT_RINGTONE_URI,
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ring.enableVibration(true);
        // Vibration pattern alternates off and on durations in milliseconds: start at once, 900 ms
        // on, 700 off, 900 on, 700 off.
        ring.setVibrationPattern(new long[]{0, 900, 700, 900, 700});
        ring.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ring);

        NotificationChannel msgs = new NotificationChannel(
            CH_CHAT, str(c, "chMsgs", "Messages"), NotificationManager.IMPORTANCE_HIGH);
        msgs.enableVibration(true);
        msgs.enableLights(true);
        msgs.setLightColor(ACCENT);
        msgs.setShowBadge(true);
        // Message content stays hidden on a secure lock screen; postChat supplies a public version
        // that shows only a count.
        msgs.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(msgs);

        NotificationChannel missed = new NotificationChannel(
            CH_MISSED, str(c, "chMissed", "Missed calls"), NotificationManager.IMPORTANCE_DEFAULT);
        missed.setShowBadge(true);
        nm.createNotificationChannel(missed);
    }

    static boolean canFullScreen(Context c) {
        // Before Android 14 full-screen intents need no runtime grant, so they are assumed
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        return nm != null && nm.canUseFullScreenIntent();
    }

    // MARK: — avatar (colorized initials)

    static Bitmap avatar(String name, int px) {
        // Draws a px-square bitmap with a filled circle and centred white initials at 40% of the
        // size. The colour index masks the sign bit off the name's hash so the modulo is always 0
        // to 7, and the same name always gets the same colour.
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] colors = {0xFF00A884, 0xFF0E7490, 0xFF7C3AED, 0xFFDB2777,
                        0xFFEA580C, 0xFF2563EB, 0xFF16A34A, 0xFFCA8A04};
        bg.setColor(colors[(nz(name).hashCode() & 0x7FFFFFFF) % colors.length]);
        canvas.drawCircle(px / 2f, px / 2f, px / 2f, bg);

        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setColor(0xFFFFFFFF);
        txt.setTextSize(px * 0.40f);
        txt.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        txt.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = txt.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the glyphs are vertically centred on the circle.
        canvas.drawText(initials(name), px / 2f, px / 2f - (fm.ascent + fm.descent) / 2f, txt);
        return bmp;
    }

    /**
     * Takes the first character of the first and last words, e.g. "ada mae lovelace" gives "AL",
     * "cher" gives "C", and blank or null gives "?".
     */
    static String initials(String name) {
        String t = nz(name).trim();
        if (t.isEmpty()) return "?";
        // Splitting on runs of whitespace after trim leaves no empty words, so w[0] is never empty
        // here.
        String[] w = t.split("\\s+");
        String head = first(w[0]);
        String out = w.length > 1 ? head + first(w[w.length - 1]) : head;
        return out.toUpperCase();
    }

    /**
     * Reads a whole code point so a surrogate pair, such as an emoji, is not split in half.
     */
    private static String first(String s) {
        if (s.isEmpty()) return "";
        return new String(Character.toChars(s.codePointAt(0)));
    }

    // MARK: — intents

    static int piFlags(boolean mutable) {
        // FLAG_UPDATE_CURRENT lets a reposted notification refresh the extras of a matching
        // PendingIntent. From Android S one of MUTABLE or IMMUTABLE is required; earlier, a
        // mutable intent simply omits IMMUTABLE.
        int f = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            f |= mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        } else if (!mutable) {
            f |= PendingIntent.FLAG_IMMUTABLE;
        }
        return f;
    }

    static PendingIntent openApp(Context c, String action, Bundle extra, String salt) {
        // SINGLE_TOP hands the intent to an existing MainActivity on top instead of stacking
        // another copy.
        Intent i = new Intent(c, MainActivity.class)
            .setAction(action)
            .putExtras(extra)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // PendingIntents with the same action and component are told apart by request code, so
        // hashing action plus salt keeps one notification's extras from overwriting another's.
        int rc = (action + salt).hashCode();
        return PendingIntent.getActivity(c, rc, i, piFlags(false));
    }

    /** Opens the full-screen ringing Activity. */
    static PendingIntent ringScreen(Context c, Bundle extra, String callId) {
        // Launched both as the content intent and as the full-screen intent of the ring;
        // NO_USER_ACTION marks the launch as not user-initiated.
        Intent i = new Intent(c, IncomingCallActivity.class)
            .setAction(A_OPEN_CALL)
            .putExtras(extra)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Keyed by call id, so two concurrent calls get separate ring-screen intents.
        return PendingIntent.getActivity(c, ("ring" + callId).hashCode(), i, piFlags(false));
    }

    static PendingIntent inBackground(Context c, String action, Bundle extra, String salt, boolean mutable) {
        // Reply is the only caller that passes mutable = true, since the system must fill the
        // typed RemoteInput text into that intent.
        Intent i = new Intent(c, NotifReceiver.class).setAction(action).putExtras(extra);
        // salt keeps the PendingIntents of different notifications distinct.
        return PendingIntent.getBroadcast(c, (action + salt).hashCode(), i, piFlags(mutable));
    }

    /**
     * Null values are skipped; only string extras are stored, and actionFrom reads back only
     * strings.
     */
    static Bundle bundle(Map<String, String> data) {
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) {
            if (e.getValue() != null) b.putString(e.getKey(), e.getValue());
        }
        return b;
    }

    /**
     * Without notification permission the post is silently dropped rather than crashing the
     * caller.
     */
    static void post(Context c, int id, Notification n) {
        try { NotificationManagerCompat.from(c).notify(id, n); }
        catch (SecurityException noPerm) { /* POST_NOTIFICATIONS not granted */ }
    }

    // MARK: — ended-call tombstones (suppress rings for calls already ended)

    static synchronized boolean ended(Context c, String callId) {
        // Ended call ids are kept as one "|id|" delimited string; matching with both delimiters
        // prevents "12" matching inside "|123|".
        return prefs(c).getString("endedCalls", "").contains("|" + callId + "|");
    }

    /**
     * Shares the class lock with the registry methods, so an ended mark and a concurrent ring
     * check cannot interleave.
     */
    static synchronized void markEnded(Context c, String callId) {
        String set = prefs(c).getString("endedCalls", "") + "|" + callId + "|";
        // Once over 1500 characters only the last 1000 are kept, e.g. a 1510-character string
        // keeps characters 510 onward, dropping the oldest ids.
        if (set.length() > 1500) set = set.substring(set.length() - 1000);
        prefs(c).edit().putString("endedCalls", set).apply();
    }

    // MARK: — active rings registry (answer path + missed-call representation)

    static synchronized JSONObject rings(Context c) {
        // Returns a freshly parsed copy; callers must hold the class lock and write the changed
        // object back to "rings". Corrupt JSON gives an empty registry.
        try { return new JSONObject(prefs(c).getString("rings", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    // MARK: — incoming call

    private static String acctLine;

    /**
     * Rings for a call unless it has no id or was already ended. It writes the shared static
     * acctLine before every callBuilder use, tries a CallStyle notification with full-screen
     * intent, falls back to plain Decline/Answer actions, posts it, and then records the call in
     * the "rings" registry for later missed-call display.
     */
    static void showCall(final Context c, Map<String, String> d) {
        final String id = nz(d.get("callId"));
        if (id.isEmpty() || ended(c, id)) return;
        channels(c);

        // Push values are strings; group is true only for "1", which is what map() produces for a
        // boolean true.
        final boolean group = "1".equals(d.get("group"));
        final boolean video = "video".equals(d.get("kind"));
        final String name = nz(d.get("name"));
        final String display = name.isEmpty() ? "Syvofen" : name;
        // The ring time below defaults to 40 s for group calls and 60 s otherwise, an unparsable
        // value takes that default, and 200000 clamps to 120000 while 1000 clamps to 5000.
        final String from = nz(d.get("from"));

        // Ring timeout, clamped to 5–120 s.
        long ringMs = Math.max(5000L, Math.min(120000L, num(d.get("ringMs"), group ? 40000 : 60000)));

        // Group rings name the caller inside the text through the {n} placeholder; one-to-one
        // rings already carry the name as the title.
        final String body = group
            ? fill(str(c, video ? "inGroupVideo" : "inGroupVoice",
                video ? "{n} · group video call" : "{n} · group call"), "n", from)
            : str(c, video ? "inVideo" : "inVoice", video ? "Incoming video call" : "Incoming voice call");

        // The extras carry the display name, so tapping shows the same fallback name when the push
        // had none.
        Map<String, String> withName = new HashMap<>(d);
        withName.put("name", display);
        final Bundle extra = bundle(withName);

        // Account line shown as sub text when the push targets another cached
        // account or names an account.
        final boolean otherAcct = otherAccount(c, d.get("to"));
        // The line is null unless the push targets another cached account or names an account;
        // when only otherAcct holds and "acct" is empty it becomes "", which callBuilder treats as
        // no sub text.
        acctLine = (otherAcct || !nz(d.get("acct")).isEmpty()) ? nz(d.get("acct")) : null;

        final PendingIntent full = ringScreen(c, extra, id);
        // Answer opens the app in the foreground, while Decline is handled by a broadcast without
        // opening anything.
        final PendingIntent answer = openApp(c, A_ANSWER, extra, id);
        final PendingIntent decline = inBackground(c, A_DECLINE, extra, id, false);
        final Bitmap avatar = avatar(display, 192);
        Person caller = new Person.Builder()
            .setName(display)
            .setIcon(IconCompat.createWithBitmap(avatar))
            .setImportant(true)
            .build();

        Notification n = null;
        // CallStyle is only tried when full-screen intents are permitted; otherwise the
        // plain-action builder below is used.
        if (canFullScreen(c)) {
            try {
                n = callBuilder(c, display, body, full, ringMs, avatar)
                    .setStyle(NotificationCompat.CallStyle
                        .forIncomingCall(caller, decline, answer)
                        .setIsVideo(video))
                    .build();
            } catch (Throwable ignore) {
                // Style construction failed: fall back to the manual actions.
                n = null;
            }
        }
        // Reached when full-screen use is not allowed or CallStyle construction threw.
        if (n == null) {
            n = callBuilder(c, display, body, full, ringMs, avatar)
                .addAction(new NotificationCompat.Action(0, str(c, "decline", "Decline"), decline))
                .addAction(new NotificationCompat.Action(0, str(c, "answer", "Answer"), answer))
                .build();
        }
        // Keep the sound repeating until the ring is cancelled.
        n.flags |= Notification.FLAG_INSISTENT;

        // Same id that cancelCall, callHandled and pauseCall cancel through nid("call", callId).
        final int notifId = nid("call", id);
        try {
            // When posting throws SecurityException, the method returns before touching the
            // registry, so a ring that was never shown can never produce a missed call.
            NotificationManagerCompat.from(c).notify(notifId, n);
        } catch (SecurityException noPerm) {
            // Not allowed to post: nothing to register.
            return;
        } catch (IllegalArgumentException rejected) {
            // Notification rejected: retry with plain actions.
            n = callBuilder(c, display, body, full, ringMs, avatar)
                .addAction(new NotificationCompat.Action(0, str(c, "decline", "Decline"), decline))
                .addAction(new NotificationCompat.Action(0, str(c, "answer", "Answer"), answer))
                .build();
            n.flags |= Notification.FLAG_INSISTENT;
            post(c, notifId, n);
        }

        // The registry entry stores everything showMissed needs later, including the account line
        // and target uid.
        synchronized (SyvofenNotify.class) {
            try {
                JSONObject r = rings(c);
                JSONObject ent = new JSONObject();
                ent.put("name", display);
                ent.put("kind", nz(d.get("kind")));
                ent.put("fromId", nz(d.get("fromId")));
                ent.put("group", group);
                ent.put("chatId", nz(d.get("chatId")));
                ent.put("at", System.currentTimeMillis());
                ent.put("to", nz(d.get("to")));
                ent.put("acct", acctLine == null ? "" : acctLine);
                r.put(id, ent);
                // Prune entries older than 10 minutes.
                List<String> stale = new ArrayList<>();
                Iterator<String> it = r.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // Entries whose "at" is more than 600000 ms old are collected first and
                    // removed after the loop, since keys are not removed while iterating.
                    if (System.currentTimeMillis() - r.getJSONObject(k).optLong("at") > 10 * 60 * 1000) stale.add(k);
                }
                for (String k : stale) r.remove(k);
                prefs(c).edit().putString("rings", r.toString()).apply();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Shared base for every ring variant; it reads the static acctLine, so showCall must set that
     * field before calling it.
     */
    private static NotificationCompat.Builder callBuilder(Context c, String display, String body,
            PendingIntent full, long ringMs, Bitmap avatar) {
        // The timeout outlasts the ring by 5 s, e.g. the 60000 ms default auto-dismisses after
        // 65000 ms; ongoing and non-auto-cancel keep the ring until it is cancelled in code or
        // times out.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_RING)
            .setSmallIcon(R.drawable.ic_stat_syvofen)
            .setColor(ACCENT)
            .setContentTitle(display)
            .setContentText(body)
            .setLargeIcon(avatar)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(full)
            .setFullScreenIntent(full, true)
            .setTimeoutAfter(ringMs + 5000)
            .setShowWhen(false);
        // User's silent setting.
        if (prefs(c).getBoolean("silent", false)) b.setSilent(true);
        // An empty account line adds no sub text.
        if (acctLine != null && !acctLine.isEmpty()) b.setSubText(acctLine);
        return b;
    }

    /** Ends a ring; when {@code missed} is set and the ring was
     *  registered, it is shown as a missed call. */
    static void cancelCall(Context c, String callId, boolean missed, Map<String, String> ctx) {
        // Order matters: the notification and ring screen go first, the tombstone stops any later
        // push for this id from ringing again, then the registry entry is taken out under the
        // lock.
        if (callId == null || callId.isEmpty()) return;
        NotificationManagerCompat.from(c).cancel(nid("call", callId));
        IncomingCallActivity.close(callId);
        markEnded(c, callId);
        JSONObject ent;
        synchronized (SyvofenNotify.class) {
            JSONObject r = rings(c);
            ent = r.optJSONObject(callId);
            if (ent != null) {
                r.remove(callId);
                prefs(c).edit().putString("rings", r.toString()).apply();
            }
        }
        // Only a ring still in the registry becomes a missed call, so calls already handled,
        // paused or never posted produce none.
        if (missed && ent != null) showMissed(c, ent);
    }

    /** Call handled locally: drop the ring without a missed call. */
    static void callHandled(Context c, String callId) {
        // Same teardown as cancelCall, including the tombstone, but never shows a missed call.
        if (callId == null || callId.isEmpty()) return;
        NotificationManagerCompat.from(c).cancel(nid("call", callId));
        IncomingCallActivity.close(callId);
        markEnded(c, callId);
        synchronized (SyvofenNotify.class) {
            JSONObject r = rings(c);
            if (r.has(callId)) {
                r.remove(callId);
                prefs(c).edit().putString("rings", r.toString()).apply();
            }
        }
    }

    /** Removes the ring notification and screen without marking the call
     *  ended. */
    static void pauseCall(Context c, String callId) {
        // With no tombstone written, a later push with this call id can ring again through
        // showCall.
        if (callId == null || callId.isEmpty()) return;
        NotificationManagerCompat.from(c).cancel(nid("call", callId));
        IncomingCallActivity.close(callId);
        // Out of the registry, so no missed call is shown for it.
        synchronized (SyvofenNotify.class) {
            JSONObject r = rings(c);
            if (r.has(callId)) {
                r.remove(callId);
                prefs(c).edit().putString("rings", r.toString()).apply();
            }
        }
    }

    // MARK: — missed call (one row per caller/chat, count kept until cleared)

    static void showMissed(Context c, JSONObject ent) {
        // Increments a per-key counter in prefs and reposts one notification per key, so repeated
        // misses from the same caller update a single row with a count.
        channels(c);
        boolean group = ent.optBoolean("group");
        boolean video = "video".equals(ent.optString("kind"));
        // Falls back to a default name only when the entry has no "name"; showCall always writes
        // one.
        String name = ent.optString("name", "Syvofen");
        // Missed calls collapse into one row per group chat ("g" plus chatId) or per caller
        // fromId. The name is the fallback when fromId is absent or empty, as showCall writes it.
        String key = group ? ("g" + ent.optString("chatId"))
            : (ent.optString("fromId").isEmpty() ? name : ent.optString("fromId"));

        SharedPreferences s = prefs(c);
        // The counter persists until clearMissed; e.g. a third miss from the same fromId stores 3
        // and the body becomes "3 missed calls".
        int count = s.getInt("missed_" + key, 0) + 1;
        s.edit().putInt("missed_" + key, count).apply();

        String body = count > 1
            ? fill(str(c, "missedN", "{n} missed calls"), "n", count)
            : (group
                ? str(c, video ? "missedGroupVideo" : "missedGroupVoice",
                      video ? "Missed group video call" : "Missed group call")
                : str(c, video ? "missedVideo" : "missedVoice",
                      video ? "Missed video call" : "Missed voice call"));

        // These extras come back to actionFrom on tap; missedKey lets it clear this row and its
        // counter.
        Bundle data = new Bundle();
        data.putString("missedKey", key);
        data.putString("fromId", ent.optString("fromId"));
        data.putString("kind", ent.optString("kind"));
        data.putString("chatId", ent.optString("chatId"));
        if (!ent.optString("to").isEmpty()) data.putString("to", ent.optString("to"));

        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_MISSED)
            .setSmallIcon(R.drawable.ic_stat_syvofen)
            .setColor(ACCENT)
            .setContentTitle(name)
            .setContentText(body)
            .setLargeIcon(avatar(name, 192))
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setNumber(count)
            .setSubText(ent.optString("acct").isEmpty() ? null : ent.optString("acct"))
            .setContentIntent(openApp(c, A_MISSED, data, key))
            .setDeleteIntent(inBackground(c, A_DISMISS, data, "m" + key, false));
        // Call back needs a caller id, so it is offered only for one-to-one calls that carry
        // fromId.
        if (!group && !ent.optString("fromId").isEmpty()) {
            b.addAction(new NotificationCompat.Action(0, str(c, "callBack", "Call back"),
                openApp(c, A_CALLBACK, data, key)));
        }
        // Reposting under nid("missed", key) replaces the previous row for the same caller or
        // group chat.
        post(c, nid("missed", key), b.build());
    }

    /**
     * Removes both the row and its counter, so the next miss starts again at 1.
     */
    static void clearMissed(Context c, String key) {
        if (key == null || key.isEmpty()) return;
        NotificationManagerCompat.from(c).cancel(nid("missed", key));
        prefs(c).edit().remove("missed_" + key).apply();
    }

    // MARK: — chat messages (MessagingStyle conversations, grouped summary)

    static synchronized JSONObject chatState(Context c, String chatId) {
        // Each chat's state is a JSON object under "chat_" + chatId with group, title, to, acct,
        // count and lines; missing or corrupt state reads as empty.
        try { return new JSONObject(prefs(c).getString("chat_" + chatId, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Scans every pref key, so any key starting with "chat_" counts as an active chat;
     * substring(5) strips that five-character prefix.
     */
    static synchronized List<String> activeChats(Context c) {
        List<String> out = new ArrayList<>();
        for (String k : prefs(c).getAll().keySet()) {
            if (k.startsWith("chat_")) out.add(k.substring(5));
        }
        return out;
    }

    /**
     * Records the id as a side effect and returns false the first time, true on repeats; null or
     * empty ids are never deduplicated.
     */
    static synchronized boolean seen(Context c, String msgId) {
        if (msgId == null || msgId.isEmpty()) return false;
        String set = prefs(c).getString("seenMsgs", "");
        if (set.contains("|" + msgId + "|")) return true;
        set += "|" + msgId + "|";
        // Past 3000 characters only the last 2000 are kept, dropping the oldest ids.
        if (set.length() > 3000) set = set.substring(set.length() - 2000);
        prefs(c).edit().putString("seenMsgs", set).apply();
        return false;
    }

    static void showMessage(Context c, Map<String, String> d) {
        String chatId = nz(d.get("chatId"));
        // seen() runs only when chatId is non-empty, and it records the id even if the open-chat
        // check below then drops the push.
        if (chatId.isEmpty() || seen(c, d.get("msgId"))) return;
        if (appVisible && chatId.equals(openChat)) return; // user is reading it
        channels(c);
        // Read-modify-write of the chat state under the class lock, the same lock chatState takes.
        synchronized (SyvofenNotify.class) {
            try {
                JSONObject st = chatState(c, chatId);
                st.put("group", "1".equals(d.get("group")));
                String title = nz(d.get("chatTitle"));
                st.put("title", title.isEmpty() ? nz(d.get("from")) : title);
                st.put("to", nz(d.get("to")));
                st.put("acct", nz(d.get("acct")));
                JSONArray lines = st.optJSONArray("lines");
                if (lines == null) lines = new JSONArray();
                JSONObject line = new JSONObject();
                line.put("f", nz(d.get("from")));
                // Uses "text" when present and non-empty, otherwise "body".
                line.put("t", nz(nz(d.get("text")).isEmpty() ? d.get("body") : d.get("text")));
                line.put("ts", num(d.get("ts"), System.currentTimeMillis()));
                lines.put(line);
                JSONArray trimmed = new JSONArray();
                // Keeps at most the last seven lines, e.g. an eighth line keeps indices 1 to 7 of
                // the eight.
                for (int i = Math.max(0, lines.length() - 7); i < lines.length(); i++) trimmed.put(lines.get(i));
                st.put("lines", trimmed);
                // The count keeps growing with each new message even though only seven lines are
                // kept, so the badge can exceed the lines shown.
                st.put("count", st.optInt("count") + 1);
                prefs(c).edit().putString("chat_" + chatId, st.toString()).apply();
            } catch (Exception ignore) { return; }
        }
        // Posting happens after the lock is released; a failed update returned early instead.
        postChat(c, chatId, false);
    }

    /**
     * Renders the stored chat state as a MessagingStyle conversation and posts it under
     * nid("chat", chatId), then refreshes the group summary. alertOnce true makes a repost of an
     * already shown notification silent.
     */
    static void postChat(Context c, String chatId, boolean alertOnce) {
        JSONObject st = chatState(c, chatId);
        JSONArray lines = st.optJSONArray("lines");
        if (lines == null || lines.length() == 0) return;
        boolean isGroup = st.optBoolean("group");
        String title = st.optString("title", "Syvofen");
        // A missing or zero count is shown as 1.
        int count = Math.max(1, st.optInt("count", 1));
        String acct = st.optString("acct", "");

        // Messages with a null person are attributed to this "me" person, which is how lines
        // flagged "me" appear as the user's own.
        Person me = new Person.Builder().setName(str(c, "you", "You")).setKey("me").build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
        if (isGroup) {
            style.setConversationTitle(title);
            style.setGroupConversation(true);
        }
        // A line without "ts" takes the previous line's timestamp, starting from now; the last
        // value also becomes the notification's when.
        long lastTs = System.currentTimeMillis();
        // One Person per sender name within this call, so repeated senders share one avatar bitmap
        // and key.
        Map<String, Person> byName = new HashMap<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.optJSONObject(i);
            if (l == null) continue;
            lastTs = l.optLong("ts", lastTs);
            Person p = null;
            if (!l.optBoolean("me")) {
                String fname = l.optString("f", title);
                p = byName.get(fname);
                if (p == null) {
                    p = new Person.Builder()
                        .setName(fname)
                        .setKey("u:" + fname)
                        .setIcon(IconCompat.createWithBitmap(avatar(fname, 128)))
                        .build();
                    byName.put(fname, p);
                }
            }
            style.addMessage(new NotificationCompat.MessagingStyle.Message(l.optString("t"), lastTs, p));
        }

        Bundle data = new Bundle();
        data.putString("chatId", chatId);
        if (!st.optString("to").isEmpty()) data.putString("to", st.optString("to"));

        // Shown on a secure lock screen instead of the private content, e.g. count 4 gives "4 new
        // messages".
        String publicBody = count > 1
            ? fill(str(c, "newMsgs", "{n} new messages"), "n", count)
            : str(c, "newMsg", "New message");

        RemoteInput ri = new RemoteInput.Builder(KEY_REPLY)
            .setLabel(str(c, "replyHint", "Reply…")).build();
        // Inline reply without opening the app; the broadcast must be mutable to receive the typed
        // text.
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
                0, str(c, "reply", "Reply"),
                inBackground(c, A_REPLY, data, chatId, true))
            .addRemoteInput(ri)
            .setAllowGeneratedReplies(true)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build();
        NotificationCompat.Action read = new NotificationCompat.Action.Builder(
                0, str(c, "markRead", "Mark as read"),
                inBackground(c, A_READ, data, chatId, false))
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build();

        Notification publicVersion = new NotificationCompat.Builder(c, CH_CHAT)
            .setSmallIcon(R.drawable.ic_stat_syvofen)
            .setColor(ACCENT)
            .setContentTitle("Syvofen")
            .setContentText(publicBody)
            .build();

        // Content and delete intents use chatId as salt, so each chat keeps its own
        // PendingIntents.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_CHAT)
            .setSmallIcon(R.drawable.ic_stat_syvofen)
            .setColor(ACCENT)
            .setStyle(style)
            .setContentTitle(title)
            .setContentIntent(openApp(c, A_MSG_OPEN, data, chatId))
            .setDeleteIntent(inBackground(c, A_DISMISS, data, chatId, false))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setGroup(GROUP_MSGS)
            .setNumber(count)
            .setSubText(acct.isEmpty() ? null : acct)
            .setWhen(lastTs)
            .setShowWhen(true)
            .setOnlyAlertOnce(alertOnce)
            .addAction(reply)
            .addAction(read);
        // One-to-one chats get the title's initials as large icon; group conversations rely on the
        // style's title.
        if (!isGroup) b.setLargeIcon(avatar(title, 192));

        post(c, nid("chat", chatId), b.build());
        // The summary is recomputed from all stored chats after every chat post.
        postSummary(c);
    }

    /**
     * Cancels the summary when no chat state is left; otherwise sums each chat's count, treating
     * missing counts as 1, and adds one inbox line per chat with its latest text. E.g. two chats
     * with counts 2 and 3 give "5 messages from 2 chats".
     */
    static void postSummary(Context c) {
        List<String> chats = activeChats(c);
        if (chats.isEmpty()) {
            NotificationManagerCompat.from(c).cancel(SUMMARY_ID);
            return;
        }
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        int total = 0;
        for (String cid : chats) {
            JSONObject st = chatState(c, cid);
            total += Math.max(1, st.optInt("count", 1));
            JSONArray lines = st.optJSONArray("lines");
            JSONObject last = (lines != null && lines.length() > 0) ? lines.optJSONObject(lines.length() - 1) : null;
            if (last != null) inbox.addLine(st.optString("title") + ": " + last.optString("t"));
        }
        String summary = chats.size() == 1
            ? fill(str(c, "newMsgs", "{n} new messages"), "n", total)
            : fill(fill(str(c, "msgsChats", "{n} messages from {c} chats"), "n", total), "c", chats.size());
        inbox.setSummaryText(summary);

        // GROUP_ALERT_CHILDREN and only-alert-once keep the summary from sounding; the chat
        // notifications do the alerting.
        Notification group = new NotificationCompat.Builder(c, CH_CHAT)
            .setSmallIcon(R.drawable.ic_stat_syvofen)
            .setColor(ACCENT)
            .setContentTitle("Syvofen")
            .setContentText(summary)
            .setStyle(inbox)
            .setGroup(GROUP_MSGS)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(openApp(c, A_MSG_OPEN, new Bundle(), "summary"))
            .build();
        post(c, SUMMARY_ID, group);
    }

    /**
     * Clears the stored state before recomputing the summary, so the summary no longer counts this
     * chat.
     */
    static void clearChat(Context c, String chatId) {
        if (chatId == null || chatId.isEmpty()) return;
        synchronized (SyvofenNotify.class) {
            prefs(c).edit().remove("chat_" + chatId).apply();
        }
        NotificationManagerCompat.from(c).cancel(nid("chat", chatId));
        postSummary(c);
    }

    /** Adds a "not sent" line to the chat's notification and reposts it. */
    static void replyFailed(Context c, String chatId, String reason) {
        // Appends a line flagged "me" with the reason, without trimming to seven lines or raising
        // the count.
        synchronized (SyvofenNotify.class) {
            try {
                JSONObject st = chatState(c, chatId);
                JSONArray lines = st.optJSONArray("lines");
                if (lines == null) lines = new JSONArray();
                JSONObject line = new JSONObject();
                line.put("me", true);
                line.put("t", "⚠️ " + str(c, "replyFailed", "Not sent — open Syvofen to try again")
                    + ": " + reason);
                line.put("ts", System.currentTimeMillis());
                lines.put(line);
                st.put("lines", lines);
                prefs(c).edit().putString("chat_" + chatId, st.toString()).apply();
            } catch (Exception ignore) {}
        }
        // Reposted with alertOnce so the failure notice updates the conversation without a new
        // sound.
        postChat(c, chatId, true);
    }

    /**
     * Cancels every notification of the app and drops chat states, missed counters and the ring
     * registry; tokens, strings, ended-call tombstones and seen message ids are kept.
     */
    static void clearAll(Context c) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        nm.cancelAll();
        // Drop the notification state; other prefs stay.
        SharedPreferences.Editor e = prefs(c).edit();
        for (String k : prefs(c).getAll().keySet()) {
            if (k.startsWith("chat_") || k.startsWith("missed_") || k.equals("rings")) e.remove(k);
        }
        e.apply();
    }

    // MARK: — HTTP (POST to the app's server with the target account's token)

    static int api(Context c, String path, JSONObject body) { return api(c, path, body, null); }

    /**
     * Returns the HTTP status code, or -1 when no server or token is stored for the account or any
     * step throws.
     */
    static int api(Context c, String path, JSONObject body, String acct) {
        String server = prefs(c).getString("server", "");
        String token = tokenFor(c, acct);
        if (server.isEmpty() || token.isEmpty()) return -1;
        HttpURLConnection conn = null;
        try {
            // Trailing slashes are stripped from the server so a path starting with "/" does not
            // produce a double slash.
            conn = (HttpURLConnection) new URL(server.replaceAll("/+$", "") + path).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known up front, so the request is streamed with a fixed
            // Content-Length instead of being buffered.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = conn.getOutputStream()) { os.write(bytes); }
            return conn.getResponseCode();
        } catch (Exception e) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static JSONObject apiJson(Context c, String path, JSONObject body) { return apiJson(c, path, body, null); }

    /** POSTs the body and parses the JSON reply (at most 512 KiB read).
     *  Null on any failure or non-2xx status. */
    static JSONObject apiJson(Context c, String path, JSONObject body, String acct) {
        // Same request as api(), but reads and parses the response body.
        String server = prefs(c).getString("server", "");
        String token = tokenFor(c, acct);
        if (server.isEmpty() || token.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(server.replaceAll("/+$", "") + path).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = conn.getOutputStream()) { os.write(bytes); }
            // Any status outside 200 to 299 returns null before the body is read.
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) return null;
            // Reading stops at end of stream or as soon as the buffer holds 512 KiB or more.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] tmp = new byte[8192];
                int r;
                while ((r = is.read(tmp)) > 0 && buf.size() < 512 * 1024) buf.write(tmp, 0, r);
            }
            return new JSONObject(buf.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // MARK: — intent -> plugin payload

    /** Maps a notification tap or call action to the payload handed to the
     *  plugin. Returns null for other intents. */
    static JSObject actionFrom(Context c, Intent intent) {
        // Actions without a mapping, such as decline, reply, read or dismiss, yield null here.
        if (intent == null || intent.getAction() == null) return null;
        String action = intent.getAction();
        String kind;
        switch (action) {
            case A_ANSWER: kind = "answer"; break;
            case A_OPEN_CALL: kind = "call"; break;
            case A_CALLBACK: kind = "callback"; break;
            case A_MISSED: kind = "missed"; break;
            case A_MSG_OPEN: kind = "chat"; break;
            default: return null;
        }
        JSObject o = new JSObject();
        o.put("action", kind);
        // Every string extra is copied into the payload under its own key, so call, chat and
        // missed ids reach the JS side.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String k : extras.keySet()) {
                Object v = extras.get(k);
                if (v instanceof String) o.put(k, (String) v);
            }
        }
        // Clear the notification state the opened item belongs to.
        if (kind.equals("answer")) callHandled(c, o.getString("callId"));
        // The cleanup callees return early on a null or empty id, so a payload missing its key
        // changes nothing.
        if (kind.equals("callback") || kind.equals("missed")) clearMissed(c, o.getString("missedKey"));
        if (kind.equals("chat") && o.getString("chatId") != null) clearChat(c, o.getString("chatId"));
        return o;
    }

    // MARK: — show the activity over the lock screen

    static void overLockScreen(Activity a, boolean on) {
        // Records the state in overLock, then uses the activity methods from API 27 and the window
        // flags before that.
        overLock = on;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            a.setShowWhenLocked(on);
            a.setTurnScreenOn(on);
        } else {
            Window w = a.getWindow();
            if (on) {
                w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                w.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
    }

    static boolean isCallIntent(Intent intent) {
        // True only for the answer action, not for ring-screen or other taps.
        return intent != null && A_ANSWER.equals(intent.getAction());
    }

    /** Flatten a plugin object into string data (booleans become "1"/"0"). */
    static Map<String, String> map(JSObject o) {
        // Null and JSON null values are left out; other values become strings, e.g. 60000 becomes
        // "60000" for num() and true becomes "1" for the "1".equals checks.
        Map<String, String> out = new HashMap<>();
        if (o == null) return out;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.opt(k);
            if (v != null && v != JSONObject.NULL) {
                out.put(k, v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v));
            }
        }
        return out;
    }

    static Uri settingsUri(Context c) {
        // Builds a "package:" URI naming this app's package.
        return Uri.parse("package:" + c.getPackageName());
    }
}

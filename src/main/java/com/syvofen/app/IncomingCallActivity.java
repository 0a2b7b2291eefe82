/*
 * Shows a full-screen incoming-call screen over the lock screen, built entirely in code from the
 * launching intent's extras. onCreate and onNewIntent both pass the intent to show, which reads
 * the call id and labels, rebuilds the view tree and arms a timer that finishes the screen after
 * the ring time. A static weak reference to the current instance lets close end the screen from
 * outside. The Answer and Decline buttons either start MainActivity or broadcast to NotifReceiver,
 * then finish; a flag ensures only one of them runs per shown call.
 */
package com.syvofen.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * The full-screen incoming-call screen, shown over the lock screen with the screen turned on.
 */
public class IncomingCallActivity extends Activity {

  /** The currently shown instance, if any. */
  private static WeakReference<IncomingCallActivity> live = new WeakReference<>(null);

  /**
   * Main-thread handler that holds the ring-timeout finish; it is emptied in show and in onDestroy
   * so no stale timeout outlives the call it was set for.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private String callId = "";
  /**
   * Copy of the launching intent's extras, passed on unchanged to MainActivity on answer or to
   * NotifReceiver on decline.
   */
  private Bundle extras = new Bundle();
  private AnimatorSet pulse;
  private ObjectAnimator bob;
  /**
   * Set by the first Answer or Decline tap so repeated taps do nothing; show resets it for each
   * new call.
   */
  private boolean acted;

  /** Closes the screen for the given call (any call when null), on the UI thread. */
  static void close(final String callId) {
    // The work is posted to the main looper so the static reference and the activity are only
    // touched on the UI thread, whatever thread calls close.
    new Handler(Looper.getMainLooper()).post(() -> {
      IncomingCallActivity a = live.get();
      // A null id closes whichever call is shown; otherwise the id must equal the current one, so
      // closing an old call cannot dismiss a newer call's screen.
      if (a != null && !a.isFinishing() && (callId == null || callId.equals(a.callId))) {
        a.finishAndRemoveTask();
      }
    });
  }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // API 27 and later use the activity methods; older releases get the same effect from window
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      // noinspection deprecation
      getWindow()
          .addFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    // Keeps the display on for as long as this window is visible, on every API level.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // noinspection deprecation
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

    // Registered before show so close can find this instance even while its first layout is being
    // built.
    live = new WeakReference<>(this);
    show(getIntent());
  }

  @Override
  protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // Replacing the stored intent makes getIntent return the newest call if it is read later.
    setIntent(i);
    show(i);
  }

  @Override
  protected void onDestroy() {
    // Clears the reference only if it still points here, so a newer instance's registration is not
    // erased.
    if (live.get() == this) live = new WeakReference<>(null);
    ui.removeCallbacksAndMessages(null);
    if (pulse != null) pulse.cancel();
    if (bob != null) bob.cancel();
    super.onDestroy();
  }

  /** Back just closes the screen. */
  @Override
  public void onBackPressed() {
    finishAndRemoveTask();
  }

  private void show(Intent i) {
    // The extras are copied into a fresh Bundle; a missing intent or missing extras give an empty
    // Bundle, so every later lookup returns null instead of failing.
    Bundle b = (i != null && i.getExtras() != null) ? new Bundle(i.getExtras()) : new Bundle();
    extras = b;
    callId = SyvofenNotify.nz(b.getString("callId"));
    // With no call id, or if SyvofenNotify.ended reports the call as over, the screen closes at once
    // and nothing is built.
    if (callId.isEmpty() || SyvofenNotify.ended(this, callId)) {
      finishAndRemoveTask();
      return;
    }
    acted = false;

    // A group call is marked only by the exact string "1"; any other value, or none, means a
    // one-to-one call.
    final boolean group = "1".equals(b.getString("group"));
    final boolean video = "video".equals(b.getString("kind"));
    String name = SyvofenNotify.nz(b.getString("name"));
    if (name.isEmpty()) name = "Syvofen";
    final String headline = name;
    final String from = SyvofenNotify.nz(b.getString("from"));
    String status;
    if (group) {
      status =
          SyvofenNotify.fill(
              SyvofenNotify.str(this, video ? "inGroupVideo" : "inGroupVoice", video ? "{n} · group video call" : "{n} · group call"),
              "n",
              from);
    } else {
      status = SyvofenNotify.str(this, video ? "inVideo" : "inVoice", video ? "Incoming video call" : "Incoming voice call");
    }

    // Rebuilds the whole view tree, so a new intent for another call fully replaces the previous
    // screen.
    setContentView(build(headline, status, video));

    // Ring time: group shorter than solo, clamped defensively; safety finish just after it.
    long ms = SyvofenNotify.num(b.getString("ringMs"), group ? 40000L : 60000L);
    // Clamps the ring time to between 5 and 120 seconds: a group call with no ringMs defaults to
    // 40000 ms and stays 40000, while a value read as 300000 becomes 120000.
    ms = Math.max(5000L, Math.min(120000L, ms));
    ui.removeCallbacksAndMessages(null);
    // The finish is set 5 seconds after the ring time, so the 40000 ms default closes the screen
    // at 45000 ms if nothing else closed it first.
    ui.postDelayed(this::finishAndRemoveTask, ms + 5000L);
  }

  // ---- UI ----

  private int dp(float v) {
    // Converts density-independent pixels to whole screen pixels, so dp(24) on a 2.0 density
    // display returns 48.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
  }

  private View build(String headline, String status, boolean video) {
    FrameLayout root = new FrameLayout(this);
    root.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0xFF0F3B33, 0xFF0B1F24, 0xFF0B141A}));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.setPadding(dp(24), dp(56), dp(24), dp(48));
    root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // brand row: small icon + "Syvofen"
    LinearLayout brand = new LinearLayout(this);
    brand.setOrientation(LinearLayout.HORIZONTAL);
    brand.setGravity(Gravity.CENTER);
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.ic_ring_lock);
    brand.addView(mark, new LinearLayout.LayoutParams(dp(14), dp(14)));
    TextView wordmark = text(" Syvofen", 14f, 0xB3FFFFFF, false);
    wordmark.setLetterSpacing(0.04f);
    brand.addView(wordmark);
    col.addView(brand);

    TextView stat = text(status, 16f, 0xD9FFFFFF, false);
    stat.setPadding(0, dp(10), 0, 0);
    col.addView(stat);

    TextView name = text(headline, 32f, 0xFFFFFFFF, true);
    name.setMaxLines(2);
    name.setEllipsize(TextUtils.TruncateAt.END);
    name.setPadding(0, dp(8), 0, 0);
    col.addView(name);

    // avatar zone with two staggered pulse rings
    FrameLayout zone = new FrameLayout(this);
    // Zero height with weight 1 gives this area all leftover vertical space, pushing the action
    // row to the bottom of the column.
    col.addView(zone, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    int size = dp(132);
    // The two rings and the avatar share one centred 132dp box, so the rings grow outward from
    // behind the avatar.
    View r1 = ring(size);
    View r2 = ring(size);
    zone.addView(r1, centered(size));
    zone.addView(r2, centered(size));
    ImageView av = new ImageView(this);
    av.setImageBitmap(SyvofenNotify.avatar(headline, 264));
    av.setScaleType(ImageView.ScaleType.CENTER_CROP);
    av.setOutlineProvider(
        new ViewOutlineProvider() {
          @Override
          public void getOutline(View v, Outline o) {
            // The outline follows the view's current size, so the clip stays a full circle at any
            // measured size.
            o.setOval(0, 0, v.getWidth(), v.getHeight());
          }
        });
    av.setClipToOutline(true);
    av.setElevation(dp(8));
    zone.addView(av, centered(size));

    if (pulse != null) pulse.cancel();
    pulse = new AnimatorSet();
    // The second ring starts 1100 ms after the first, half of the 2200 ms cycle, so one ring is
    // always halfway through while the other restarts.
    pulse.playTogether(grow(r1, 0), grow(r2, 1100));
    pulse.start();

    // action row
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);
    row.addView(
        button(R.drawable.ic_ring_decline, 0xFFE5484D, SyvofenNotify.str(this, "decline", "Decline"), v -> decline()),
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    row.addView(
        button(video ? R.drawable.ic_ring_video : R.drawable.ic_ring_answer, SyvofenNotify.ACCENT,
            SyvofenNotify.str(this, "answer", "Answer"), v -> answer()),
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    // The equal weights on both buttons give each half of the row width.
    col.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return root;
  }

  private TextView text(String s, float sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    t.setGravity(Gravity.CENTER);
    if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return t;
  }

  private FrameLayout.LayoutParams centered(int size) {
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
    lp.gravity = Gravity.CENTER;
    return lp;
  }

  private View ring(int size) {
    View v = new View(this);
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.OVAL);
    gd.setColor(0x3300A884); // 20% fill
    gd.setStroke(dp(1.5f), 0x6625D366);
    v.setBackground(gd);
    // Rings start fully transparent so they stay hidden until their animation starts.
    v.setAlpha(0f);
    return v;
  }

  /** scale 1 -> 1.9, alpha 0.9 -> 0, 2200ms ease-out, infinite, staggered delay. */
  private AnimatorSet grow(View v, long delay) {
    ObjectAnimator sx = ObjectAnimator.ofFloat(v, View.SCALE_X, 1f, 1.9f);
    ObjectAnimator sy = ObjectAnimator.ofFloat(v, View.SCALE_Y, 1f, 1.9f);
    ObjectAnimator a = ObjectAnimator.ofFloat(v, View.ALPHA, 0.9f, 0f);
    for (ObjectAnimator o : new ObjectAnimator[] {sx, sy, a}) {
      o.setRepeatCount(ValueAnimator.INFINITE);
      o.setDuration(2200);
      // The start delay only applies before the first cycle, so the offset between rings lasts
      // through every repeat.
      o.setStartDelay(delay);
    }
    AnimatorSet s = new AnimatorSet();
    // An interpolator set on the AnimatorSet is applied to all three child animators, replacing
    // their own.
    s.setInterpolator(new DecelerateInterpolator());
    s.playTogether(sx, sy, a);
    return s;
  }

  private View button(int iconRes, int color, String label, View.OnClickListener click) {
    LinearLayout b = new LinearLayout(this);
    b.setOrientation(LinearLayout.VERTICAL);
    b.setGravity(Gravity.CENTER_HORIZONTAL);

    FrameLayout disc = new FrameLayout(this);
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.OVAL);
    gd.setColor(color);
    disc.setBackground(gd);
    disc.setElevation(dp(6));
    disc.setClickable(true);
    disc.setFocusable(true);
    disc.setContentDescription(label);
    disc.setOnClickListener(
        v -> {
          // The press effect shrinks the disc to 0.9 for 80 ms and then restores it; the action
          // itself runs right away without waiting for the effect.
          v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80)
              .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(80)).start();
          click.onClick(v);
        });
    ImageView icon = new ImageView(this);
    icon.setImageResource(iconRes);
    FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(34), dp(34));
    ip.gravity = Gravity.CENTER;
    disc.addView(icon, ip);
    b.addView(disc, new LinearLayout.LayoutParams(dp(74), dp(74)));

    TextView lab = text(label, 14f, 0xE6FFFFFF, false);
    lab.setPadding(0, dp(10), 0, 0);
    b.addView(lab);

    // subtle continuous vertical bob on the answer button
    if (color == SyvofenNotify.ACCENT) {
      // Moves the disc up 7dp and back in each 1300 ms cycle, repeating until a new call rebuilds
      // the screen or the screen is destroyed.
      if (bob != null) bob.cancel();
      bob = ObjectAnimator.ofFloat(disc, View.TRANSLATION_Y, 0, -dp(7), 0);
      bob.setDuration(1300);
      bob.setRepeatCount(ValueAnimator.INFINITE);
      bob.setInterpolator(new AccelerateDecelerateInterpolator());
      bob.start();
    }
    return b;
  }

  // ---- actions ----

  private void answer() {
    if (acted) return;
    acted = true;
    // SINGLE_TOP lets a running top MainActivity receive this as a new intent instead of a second
    // copy being created.
    Intent open = new Intent(this, MainActivity.class)
        .setAction(SyvofenNotify.A_ANSWER)
        .putExtras(extras)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // A failure to start MainActivity is ignored, so the call screen still closes.
    try { startActivity(open); } catch (Exception ignored) {}
    finishAndRemoveTask();
  }

  private void decline() {
    if (acted) return;
    acted = true;
    // The decline is sent as an explicit broadcast to NotifReceiver with the same extras, so it is
    // handled there and not on this screen.
    sendBroadcast(new Intent(this, NotifReceiver.class).setAction(SyvofenNotify.A_DECLINE).putExtras(extras));
    finishAndRemoveTask();
  }

  /** True if the device is currently on the keyguard (lock screen). */
  static boolean locked(Context c) {
    KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
    // Returns false when the keyguard service is not available.
    return km != null && km.isKeyguardLocked();
  }
}

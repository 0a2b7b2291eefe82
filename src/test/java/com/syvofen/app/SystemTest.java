/*
 * Drives the app's plugins through the harness's call(plugin, method, json) and checks the effects
 * on Android state under Robolectric. Tests read state back from the activity in main, from
 * Robolectric shadows, or from PiP params fetched by reflection, rather than trusting a call's
 * answer alone. They cover immersive mode, picture-in-picture during a call, the keep-alive
 * foreground service and sign-in results passed to SocialLogin.
 */
package com.syvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Rational;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;
import java.lang.reflect.Method;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class SystemTest extends AppHarness {

  /**
   * pipParams is private in MainActivity, so it is looked up by name; renaming it breaks these
   * tests when they run, not when they compile.
   */
  private PictureInPictureParams pipParams() throws Exception {
    Method m = MainActivity.class.getDeclaredMethod("pipParams");
    m.setAccessible(true);
    return (PictureInPictureParams) m.invoke(main.get());
  }

  @Test
  public void immersiveHidesAndShowsTheSystemBars() throws Exception {
    WindowInsetsController c = main.get().getWindow().getInsetsController();
    // Masking with this pair keeps other inset types the controller reports from affecting the
    // assertions below.
    int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    call("SyvofenNotify", "immersive", "{\"on\":true}");
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, c.getSystemBarsBehavior());
    // A result of 0 means neither the status bars nor the navigation bars are requested visible.
    assertEquals(0, c.getRequestedVisibleTypes() & bars);
    call("SyvofenNotify", "immersive", "{\"on\":false}");
    assertEquals(bars, c.getRequestedVisibleTypes() & bars);
  }

  @Test
  public void pictureInPictureFollowsTheCall() throws Exception {
    // The PiP system feature has not been granted yet, so enterPip must answer ok:false instead of
    // trying.
    assertFalse("no PiP on this device", call("SyvofenSys", "enterPip", "{}").result().getBoolean("ok"));
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    call("SyvofenSys", "callState", "{\"inCall\":true,\"w\":16,\"h\":9}");
    assertTrue(MainActivity.inCall);
    // With inCall true, auto-enter must be set, so that leaving the app during a call switches to
    // PiP.
    assertTrue("leaving the app during a call enters PiP", pipParams().isAutoEnterEnabled());
    assertEquals(new Rational(16, 9), pipParams().getAspectRatio());
    assertTrue(call("SyvofenSys", "enterPip", "{}").result().getBoolean("ok"));
    assertTrue(main.get().isInPictureInPictureMode());

    // 1:10 is narrower than the tallest ratio Android accepts for PiP, about 1:2.39. The test
    // expects it to come back as 42:100.
    call("SyvofenSys", "callState", "{\"inCall\":true,\"w\":1,\"h\":10}");
    assertEquals(new Rational(42, 100), pipParams().getAspectRatio());
    call("SyvofenSys", "callState", "{\"inCall\":false}");
    assertFalse(pipParams().isAutoEnterEnabled());

    // Calling the callback directly stands in for the system leaving PiP, and the app must report
    // it as a SyvofenSys "pip" event.
    main.get().onPictureInPictureModeChanged(false, new Configuration());
    assertTrue(events.contains("SyvofenSys.pip {\"pip\":false}"));
  }

  @Test
  public void keepAliveRunsInTheForegroundUntilStoppedOrSwiped() throws Exception {
    call("SyvofenSys", "keepAlive", "{\"on\":true,\"title\":\"Syvofen\",\"text\":\"Online\"}");
    Intent i = shadowOf(app).getNextStartedService();
    assertEquals(KeepAliveService.class.getName(), i.getComponent().getClassName());
    // Robolectric records the start but does not run the service. The test builds it from the
    // captured intent and drives onStartCommand with startId 1.
    ServiceController<KeepAliveService> s = Robolectric.buildService(KeepAliveService.class, i).create().startCommand(0, 1);
    Notification n = shadowOf(s.get()).getLastForegroundNotification();
    assertEquals(KeepAliveService.CHANNEL, n.getChannelId());
    assertEquals("Online", text(n));
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // A channel with no sound keeps the ongoing notification silent.
    assertEquals(null, nm.getNotificationChannel(KeepAliveService.CHANNEL).getSound());

    call("SyvofenSys", "keepAlive", "{\"on\":false}");
    assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // onTaskRemoved stands in for swiping the app away: the service must stop itself and leave the
    // foreground.
    s.get().onTaskRemoved(null);
    assertTrue(shadowOf(s.get()).isStoppedBySelf());
    assertTrue(shadowOf(s.get()).isForegroundStopped());
  }

  @Test
  public void googleSignInResultsReachSocialLogin() {
    SocialLoginPlugin p = (SocialLoginPlugin) main.get().getBridge().getPlugin("SocialLogin").getInstance();
    main.get().onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX, Activity.RESULT_OK, new Intent());
    main.get().onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN - 1, Activity.RESULT_OK, new Intent());
    // Neither MAX nor MIN - 1 may reach the plugin. lastRequestCode must still be -1 after both
    // results.
    assertEquals(-1, p.lastRequestCode);
    main.get().onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, Activity.RESULT_OK, new Intent());
    assertEquals(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, p.lastRequestCode);
  }
}

/*
 * Hosts the Capacitor web app, registers the three Syvofen plugins before the bridge starts, and
 * keeps SyvofenNotify's visibility flag in step with the activity lifecycle. Call-notification
 * intents lift the activity over the lock screen, both at first launch and when the activity is
 * already running. Google sign-in results are routed to the SocialLogin plugin. Picture-in-picture
 * is configured from the shared inCall and aspect-ratio fields, and each mode change is reported
 * through SyvofenSysPlugin.
 */
package com.syvofen.app;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {

    @Override
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {
      // no-op (potrebno zbog implements)
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before super.onCreate, because the bridge is built from
        // the registered list there.
        registerPlugin(SyvofenNotifyPlugin.class);
        registerPlugin(SyvofenLanPlugin.class);
        registerPlugin(SyvofenSysPlugin.class);
        // Tap na call notifikaciju: uključi zaključani ekran za full-screen poziv
        // Checked before super.onCreate, whose plugins consume the launch intent's action.
        if (SyvofenNotify.isCallIntent(getIntent())) SyvofenNotify.overLockScreen(this, true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Same lock-screen handling for a call intent that arrives while the activity already
        // exists.
        if (SyvofenNotify.isCallIntent(intent)) SyvofenNotify.overLockScreen(this, true);
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() { super.onResume(); SyvofenNotify.appVisible = true; }

    @Override
    public void onPause() { SyvofenNotify.appVisible = false; super.onPause(); }

    /**
     * Destruction also clears openChat, so no chat is treated as open once the activity is gone.
     */
    @Override
    public void onDestroy() { SyvofenNotify.appVisible = false; SyvofenNotify.openChat = ""; super.onDestroy(); }

    // Google Sign-In dostavlja rezultat preko onActivityResult s vlastitim
    // request kodovima - prosljeduje se SocialLogin pluginu.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes from REQUEST_AUTHORIZE_GOOGLE_MIN up to, but excluding, MAX belong to
        // Google sign-in, and others are left to super. If no SocialLogin plugin is registered,
        // the result is dropped.
        if (requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN && requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX) {
            PluginHandle handle = getBridge().getPlugin("SocialLogin");
            if (handle == null) return;
            Plugin plugin = handle.getInstance();
            if (plugin instanceof SocialLoginPlugin) {
                ((SocialLoginPlugin) plugin).handleGoogleLoginIntent(requestCode, data);
            }
        }
    }

    // === Picture-in-Picture ===
    // Automatski ulazak u PiP samo dok traje poziv (inCall).
    static volatile boolean inCall = false;
    /**
     * Requested ratio as width:height, 9:16 portrait by default; static volatile like inCall, so a
     * write from another thread is seen by the next pipParams call.
     */
    static volatile int pipW = 9, pipH = 16; // omjer PiP prozora

    /**
     * PiP needs API 26 and a device that declares the feature; syncPipParams and enterPip return
     * early otherwise.
     */
    private boolean pipSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private PictureInPictureParams pipParams() {
        // Ratio example: the default 9/16 = 0.5625 lies inside the 0.42 to 2.39 band and is passed
        // through as 9:16. A 1:3 stream gives 0.333, below the band, so 42:100 is used; 3:1 gives
        // 3.0 and becomes 239:100.
        float ar = (float) pipW / pipH;
        int w = pipW, h = pipH;
        // omjer se ogranicava na raspon koji PiP dopusta
        if (ar < 0.42f) { w = 42; h = 100; } else if (ar > 2.39f) { w = 239; h = 100; }
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder().setAspectRatio(new Rational(w, h));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The params capture inCall when they are built, so after inCall changes syncPipParams
            // must run again for API 31+ auto-enter to follow it.
            b.setAutoEnterEnabled(inCall).setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    void syncPipParams() {
        if (!pipSupported()) return;
        // Pushes the current ratio and auto-enter flag to the system; any exception from the call
        // is swallowed.
        try { setPictureInPictureParams(pipParams()); } catch (Exception ignored) {}
    }

    // Ulazak u PiP na zahtjev
    boolean enterPip() {
        if (!pipSupported()) return false;
        // Returns whether the system actually entered PiP; false when unsupported or when the call
        // throws.
        try { return enterPictureInPictureMode(pipParams()); } catch (Exception e) { return false; }
    }

    /**
     * Runs when the user navigates away from the activity; below API 31 this is the only automatic
     * entry into PiP during a call, and enterPip's result is ignored.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Na A12+ auto-enter to radi sam (setAutoEnterEnabled); na starijima ručno
        if (inCall && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) enterPip();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        // Every PiP enter and exit is forwarded to SyvofenSysPlugin.tellPip with the new state.
        SyvofenSysPlugin.tellPip(isInPip);
    }
}

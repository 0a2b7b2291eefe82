/*
 * Stand-in for Capacitor's BridgeActivity (@capacitor/android), the host of the web view: plugins
 * registered before onCreate, and the installed ones (capacitor.plugins.json in a real app), are
 * created and loaded by the Bridge in onCreate. The real one needs AppCompat, whose resources
 * Debian's aapt cannot compile.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  /** The installed plugins a real app lists in capacitor.plugins.json. */
  private static final String[] INSTALLED = {"ee.forgr.capacitor.social.login.SocialLoginPlugin"};

  protected Bridge bridge;
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    List<Class<? extends Plugin>> all = new ArrayList<>(initialPlugins);
    for (String name : INSTALLED) {
      try {
        all.add(Class.forName(name).asSubclass(Plugin.class));
      } catch (ClassNotFoundException ignored) {
      }
    }
    bridge = new Bridge(this, all);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (bridge != null && intent != null) bridge.onNewIntent(intent);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (bridge != null) bridge.onDestroy();
  }
}

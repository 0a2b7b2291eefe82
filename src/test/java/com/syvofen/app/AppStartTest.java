package com.syvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import com.getcapacitor.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void startLoadsPluginsAndMakesChannels() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge b = a.getBridge();
    for (String name : new String[] {"SyvofenNotify", "SyvofenLan", "SyvofenSys", "SocialLogin"}) {
      assertNotNull(name, b.getPlugin(name));
    }
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    assertEquals(3, nm.getNotificationChannels().size());
  }
}

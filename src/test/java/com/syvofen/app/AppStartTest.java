/*
 * Checks that startup loads the four bridge plugins and creates three notification channels. It
 * also checks that a launch intent's action is handed to the web side exactly once: the first
 * getLaunchAction returns it and the second has no action.
 */
package com.syvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import org.junit.Test;

public class AppStartTest extends AppHarness {

  @Test
  public void startLoadsPluginsMakesChannelsAndTakesTheLaunchActionOnce() throws Exception {
    for (String name : new String[] {"SyvofenNotify", "SyvofenLan", "SyvofenSys", "SocialLogin"}) {
      assertNotNull(name, main.get().getBridge().getPlugin(name));
    }
    assertEquals(3, nm.getNotificationChannels().size());
    main.pause().stop().destroy();
    launch(new Intent(app, MainActivity.class).setAction(SyvofenNotify.A_MSG_OPEN).putExtra("chatId", "c1"));
    assertEquals("{\"action\":{\"action\":\"chat\",\"chatId\":\"c1\"}}", call("SyvofenNotify", "getLaunchAction", "{}").result().toString());
    assertFalse(call("SyvofenNotify", "getLaunchAction", "{}").result().has("action"));
  }
}

/*
 * Stand-in for the phone's "use full-screen intents" setting: Robolectric's notification service
 * always answers canUseFullScreenIntent with false, so the host puts a proxy in front of it that
 * answers with the setting and hands every other call on.
 */
package host;

import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.Context;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class FullScreenPermission {
  private static Object service;

  private FullScreenPermission() {}

  public static synchronized void set(Context c, boolean allowed) throws ReflectiveOperationException {
    Field f = NotificationManager.class.getDeclaredField("sService");
    f.setAccessible(true);
    Method get = NotificationManager.class.getDeclaredMethod("getService");
    get.setAccessible(true);
    Object now = get.invoke(null);
    if (service == null || !Proxy.isProxyClass(now.getClass())) service = now;
    Object real = service;
    f.set(null, Proxy.newProxyInstance(INotificationManager.class.getClassLoader(), new Class<?>[] {INotificationManager.class},
        (p, m, args) -> m.getName().equals("canUseFullScreenIntent") ? allowed : m.invoke(real, args)));
  }
}

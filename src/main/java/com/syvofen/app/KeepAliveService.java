/*
 * Runs a foreground service that keeps the app process alive in the background and shows a silent,
 * ongoing notification on a minimum-importance channel. Each start command builds the notification
 * from the intent's title and text extras, creating the channel first when needed. It then
 * promotes itself to the foreground, and stops if that is refused.
 */
package com.syvofen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * "Background connection": a foreground service that keeps the app process alive while it is in
 * the background. It posts an ongoing notification on a dedicated silent, minimum-importance
 * channel ("Background connection").
 */
public class KeepAliveService extends Service {
  /**
   * Notification channel id; the channel is created under this id the first time it is needed.
   */
  static final String CHANNEL = "syvofen_bg";
  /**
   * Notification id passed to startForeground, so later starts replace the same notification.
   */
  static final int ID = 7301;

  @Override
  public IBinder onBind(Intent i) {
    // Returns null, so clients cannot bind to this service; it only runs through start commands.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Title/body come from the start intent; fallbacks are used if they are missing.
    String title = intent != null && intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "Syvofen";
    String body = intent != null && intent.getStringExtra("text") != null ? intent.getStringExtra("text") : "";
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Channels exist only on API 26 and later, and the channel is created only when it is missing,
    // so settings the user changed later are left alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch =
          new NotificationChannel(CHANNEL, "Background connection", NotificationManager.IMPORTANCE_MIN);
      ch.setDescription("Keeps Syvofen online while it is in the background");
      ch.setShowBadge(false);
      ch.setSound(null, null);
      nm.createNotificationChannel(ch);
    }
    // Tapping the notification opens the app's launcher activity; if the package has none, the
    // notification has no tap action.
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent pi =
        open != null
            ? PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
            : null;
    Notification n =
        new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(pi)
            .build();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // On API 34 and later the foreground service type is passed explicitly as remote
        // messaging.
        startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
      } else {
        startForeground(ID, n);
      }
    } catch (Exception e) {
      // Going to the foreground can be refused; stop instead.
      stopSelf();
    }
    // If the system kills the process, the service is not recreated by itself; it runs again only
    // when it is started again.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // The app was swiped away: stop the service.
    stopForeground(true);
    // Removing the foreground notification and then stopping ends the service together with the
    // swiped-away task.
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }
}

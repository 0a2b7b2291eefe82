/*
 * Stand-in for the push plugin's service (@capacitor/push-notifications) over the real
 * FirebaseMessagingService: its default handling keeps the last push it was handed.
 */
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {
  public static volatile RemoteMessage lastDefault;

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    lastDefault = remoteMessage;
  }
}

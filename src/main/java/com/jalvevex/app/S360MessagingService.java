package com.jalvevex.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives the app's pushed data messages from FCM and hands them to S360Notifier. */
public class S360MessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    S360Notifier.show(this, message.getData());
  }
}

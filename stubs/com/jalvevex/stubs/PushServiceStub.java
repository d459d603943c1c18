/*
 * STAND-IN for the push service's token (Google Play services and Google's servers are not here):
 * a Robolectric shadow of FirebaseMessaging.getToken(), registered for every Robolectric run by
 * robolectric.properties. It issues one token for this install of the app, made of the project's
 * sender id and a random id, and keeps it like the push service does until the app is reinstalled.
 */
package com.jalvevex.stubs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class PushServiceStub {

  @Implementation
  protected Task<String> getToken() {
    SharedPreferences install = RuntimeEnvironment.getApplication()
        .getSharedPreferences("push_service_stub", Context.MODE_PRIVATE);
    String token = install.getString("token", "");
    if (token.length() == 0) {
      token = FirebaseApp.getInstance().getOptions().getGcmSenderId() + ":" + UUID.randomUUID();
      install.edit().putString("token", token).apply();
    }
    return Tasks.forResult(token);
  }
}

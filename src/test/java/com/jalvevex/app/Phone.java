package com.jalvevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.jalvevex.stubs.ContactsAppStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's part around the app under Robolectric, shared by the tests and Start: it starts
 * MainActivity as the launcher does, passes web-layer calls through Capacitor's "androidBridge"
 * JavaScript interface and collects the answers (window.Capacitor.fromNative(...)), starts the
 * services the app asks for, and delivers the user's and the system's events: permission answers,
 * a screen's result, a location fix, a push, a tap on or a reply to a notification.
 */
class Phone {
  final Application app = RuntimeEnvironment.getApplication();
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final WebView webView;
  private final MessageHandler androidBridge;
  private final Map<String, JSONObject> answers = new HashMap<>();
  private final List<JSONObject> unread = new ArrayList<>();
  private final List<ShadowActivity.IntentForResult> screens = new ArrayList<>();
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private String lastScript;
  private ShadowActivity.PermissionsRequest answered;
  private int calls, startIds;

  Phone() {
    // Android creates the manifest's providers when the app starts; Robolectric leaves it to us.
    FirebaseApp.clearInstancesForTest();
    Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
    Robolectric.setupContentProvider(ContactsAppStub.class, ContactsContract.AUTHORITY);
    PackageInfo chromium = new PackageInfo();
    chromium.packageName = "com.google.android.webview";
    chromium.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(chromium);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    pump();
  }

  /** A web-layer call, as the web layer sends it; returns its callbackId. */
  String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++calls);
    androidBridge.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", options == null ? new JSONObject() : options).toString());
    return callbackId;
  }

  /** A web-layer call and its answer, or null while the app waits for the user. */
  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return await(post(pluginId, methodName, options));
  }

  /** Runs the phone until the answer to callbackId comes (null if none in 10 s), or shortly after
   *  the call opened a screen or a permission prompt, where it waits for the user. */
  JSONObject await(String callbackId) throws InterruptedException {
    int screensBefore = screens().size();
    ShadowActivity.PermissionsRequest askedBefore = shadowOf(activity).getLastRequestedPermission();
    long end = System.currentTimeMillis() + 10000;
    while (!answers.containsKey(callbackId) && System.currentTimeMillis() < end) {
      pump();
      if (screens().size() > screensBefore || shadowOf(activity).getLastRequestedPermission() != askedBefore) {
        end = Math.min(end, System.currentTimeMillis() + 200);
      }
      Thread.sleep(10);
    }
    return answers.get(callbackId);
  }

  /** The last answer to callbackId, as the web layer got it. */
  JSONObject answer(String callbackId) {
    return answers.get(callbackId);
  }

  /** The answers that came since the last time this was asked. */
  List<JSONObject> unread() {
    List<JSONObject> out = new ArrayList<>(unread);
    unread.clear();
    return out;
  }

  /** Runs what is due on the main thread, collecting the answers, and starts requested services. */
  void pump() {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    boolean busy = true;
    while (busy) {
      busy = false;
      while (!main.isIdle()) {
        main.runOneTask();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != lastScript && script != null && script.startsWith("window.Capacitor.fromNative(")) {
          try {
            JSONObject a = new JSONObject(script.substring(28, script.length() - 1));
            answers.put(a.getString("callbackId"), a);
            unread.add(a);
          } catch (Exception e) {
            throw new IllegalStateException(script, e);
          }
        }
        lastScript = script;
      }
      services.values().removeIf(c -> {
        if (!shadowOf(c.get()).isStoppedBySelf()) return false;
        c.destroy();
        return true;
      });
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) {
        start(i);
      }
    }
  }

  private void start(Intent i) {
    try {
      Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
      ServiceController<? extends Service> c = services.get(type);
      if (c == null) services.put(type, c = Robolectric.buildService(type, i).create());
      c.withIntent(i).startCommand(0, ++startIds);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The running instance of a service of the app, or null. */
  <T extends Service> T service(Class<T> type) {
    pump();
    ServiceController<? extends Service> c = services.get(type);
    return c == null ? null : type.cast(c.get());
  }

  /** The screens opened for a result that wait for the user; plain starts (request code -1) don't. */
  private List<ShadowActivity.IntentForResult> screens() {
    for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
      if (i.requestCode >= 0) screens.add(i);
    }
    return screens;
  }

  /** The user grants these permissions: in the settings, or in the prompt the app shows. */
  void grant(String... permissions) {
    shadowOf(app).grantPermissions(permissions);
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    if (asked != null && asked != answered) {
      answered = asked;
      int[] results = new int[asked.requestedPermissions.length];
      for (int i = 0; i < results.length; i++) {
        results[i] = Arrays.asList(permissions).contains(asked.requestedPermissions[i])
            ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
      }
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }
    pump();
  }

  /** The screen the app opened for a result answers. */
  void answerScreen(int resultCode, Intent data) {
    ShadowActivity.IntentForResult opened = screens().remove(0);
    shadowOf(activity).receiveResult(opened.intent, resultCode, data);
    pump();
  }

  void cancelScreen() {
    answerScreen(Activity.RESULT_CANCELED, null);
  }

  /** The phone's location provider reports a fix. */
  void fix(double lat, double lng) {
    Location loc = new Location(LocationManager.GPS_PROVIDER);
    loc.setLatitude(lat);
    loc.setLongitude(lng);
    loc.setAccuracy(5f);
    loc.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
    pump();
  }

  /** FCM delivers a data message to the app, through the real library to its messaging service. */
  void push(Map<String, String> data) {
    Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
    data.forEach(i::putExtra);
    // FCM drops a message id it has seen already.
    i.putExtra("google.message_id", UUID.randomUUID().toString());
    i.putExtra("from", FirebaseApp.getInstance().getOptions().getGcmSenderId());
    Robolectric.setupService(S360MessagingService.class).handleIntent(i);
    pump();
  }

  List<Notification> notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  /** The notification posted for a chat thread, found by the tag its Reply action carries. */
  Notification thread(String tag) {
    for (Notification n : notifications()) {
      if (n.actions != null && n.actions.length > 0
          && tag.equals(shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra(S360Notifier.EXTRA_TAG))) {
        return n;
      }
    }
    return null;
  }

  /** The user taps a notification: Android hands its intent to the running singleTask activity. */
  void tap(Notification n) {
    controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
    pump();
  }

  /** The user types a reply into a thread's notification; waits until the thread is repainted. */
  void reply(String tag, String text) throws Exception {
    Notification before = thread(tag);
    Notification.Action action = before.actions[0];
    Bundle typed = new Bundle();
    typed.putCharSequence(S360Notifier.REPLY_KEY, text);
    Intent fillIn = new Intent();
    android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, typed);
    action.actionIntent.send(app, 0, fillIn);
    long end = System.currentTimeMillis() + 10000;
    while (thread(tag) == before && System.currentTimeMillis() < end) {
      pump();
      Thread.sleep(10);
    }
  }
}

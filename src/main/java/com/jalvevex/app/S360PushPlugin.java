package com.jalvevex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/** Bridge between the native push handling and the WebView. */
@CapacitorPlugin(
    name = "S360Push",
    permissions = {
      @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class S360PushPlugin extends Plugin {

  /** True while the activity is in the foreground. */
  static volatile boolean foreground = false;

  @Override
  public void load() {
    // The plugin loads with the activity, so it starts in the foreground.
    foreground = true;
    // Cold start with a pending tap: capture it even before JS subscribes.
    try {
      // On a cold start, the tap extras are on the launch intent and no new-intent callback fires.
      keepOpen(getActivity().getIntent());
    } catch (Exception ignored) {}
  }

  @Override
  protected void handleOnResume() {
    foreground = true;
  }

  @Override
  protected void handleOnPause() {
    foreground = false;
  }

  @Override
  protected void handleOnDestroy() {
    foreground = false;
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    // Warm start: a tap while the app was alive/suspended.
    if (keepOpen(intent)) {
      JSObject ev = new JSObject();
      SharedPreferences sp = S360Notifier.prefs(getContext());
      ev.put("open", sp.getString("open", ""));
      ev.put("sid", sp.getString("openSid", ""));
      // Retained, so a tap arriving before any JS listener is still delivered once a listener
      // attaches.
      notifyListeners("open", ev, true);
    }
  }

  /** Store a notification-tap payload for the JS side to pick up (read-once), then strip the
   *  open extra so the same tap isn't replayed. Returns true if a tap was found. */
  private boolean keepOpen(Intent i) {
    if (i == null || !i.hasExtra(S360Notifier.EXTRA_OPEN)) return false;
    String open = i.getStringExtra(S360Notifier.EXTRA_OPEN);
    String sid = i.getStringExtra(S360Notifier.EXTRA_SID);
    // Only the open extra is removed. Its absence is what makes the intent count as consumed on
    // later checks.
    i.removeExtra(S360Notifier.EXTRA_OPEN);
    S360Notifier.prefs(getContext()).edit()
        .putString("open", open == null ? "" : open)
        .putString("openSid", sid == null ? "" : sid)
        .apply();
    return true;
  }

  /**
   * Ask for notification permission (Android 13+) and return the FCM token. Resolves with the token
   * whenever it can be fetched, plus "granted" so JS knows whether banners will show.
   */
  @PluginMethod
  public void register(PluginCall call) {
    if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        getPermissionState("notifications") != PermissionState.GRANTED
    ) {
      // permAnswer fetches the token whatever the answer, reporting "granted" separately.
      requestPermissionForAlias("notifications", call, "permAnswer");
      return;
    }
    token(call, true);
  }

  @PermissionCallback
  private void permAnswer(PluginCall call) {
    boolean granted = getPermissionState("notifications") == PermissionState.GRANTED;
    token(call, granted);
  }

  private void token(final PluginCall call, final boolean granted) {
    try {
      FirebaseMessaging
          .getInstance()
          .getToken()
          .addOnCompleteListener(
              new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> t) {
                  // A successful task with a null token is treated as a failure.
                  if (!t.isSuccessful() || t.getResult() == null) {
                    call.reject("No push token on this phone right now");
                    return;
                  }
                  // The token is cached so status() can report whether one exists.
                  S360Notifier.prefs(getContext()).edit().putString("token", t.getResult()).apply();
                  JSObject r = new JSObject();
                  r.put("token", t.getResult());
                  r.put("granted", granted);
                  call.resolve(r);
                }
              }
          );
    } catch (Exception e) {
      call.reject("Push notifications are not available in this build");
    }
  }

  /** Cache a slim auth session (server + device + key) so the native reply receiver can reply
   *  from the notification shade without a WebView. */
  @PluginMethod
  public void setAuth(PluginCall call) {
    S360Notifier.prefs(getContext()).edit()
        .putString("server", call.getString("server", ""))
        .putString("device", call.getString("device", ""))
        .putString("key", call.getString("key", ""))
        .putString("sid", call.getString("sid", ""))
        .putString("uid", call.getString("uid", ""))
        .putString("name", call.getString("name", ""))
        .apply();
    call.resolve();
  }

  /** Logout: forget the cached session and clear all notifications and stored threads. */
  @PluginMethod
  public void clearAuth(PluginCall call) {
    Context ctx = getContext();
    // "server", "sid" and "token" are kept. Without device and key, the reply receiver refuses to
    // send.
    S360Notifier.prefs(ctx).edit()
        .remove("device")
        .remove("key")
        .remove("uid")
        .remove("name")
        .apply();
    S360Notifier.cancelAll(ctx);
    call.resolve();
  }

  /** READ-ONCE query for the tap that opened the app: {open, sid} or empty strings. */
  @PluginMethod
  public void takeOpen(PluginCall call) {
    SharedPreferences sp = S360Notifier.prefs(getContext());
    JSObject r = new JSObject();
    r.put("open", sp.getString("open", ""));
    r.put("sid", sp.getString("openSid", ""));
    // Cleared right after reading, so each tap is returned once. Later calls get empty strings.
    sp.edit().remove("open").remove("openSid").apply();
    call.resolve(r);
  }

  /** Notification permission state without prompting. */
  @PluginMethod
  public void status(PluginCall call) {
    Context ctx = getContext();
    SharedPreferences sp = S360Notifier.prefs(ctx);
    JSObject r = new JSObject();
    boolean granted =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        getPermissionState("notifications") == PermissionState.GRANTED;
    r.put("granted", granted);
    boolean enabled = true;
    try {
      enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    } catch (Exception ignored) {}
    r.put("enabled", enabled);
    // "token" and "auth" are presence flags only. The stored values are not exposed.
    r.put("token", sp.getString("token", "").length() > 0);
    r.put("auth", sp.getString("key", "").length() > 0);
    call.resolve(r);
  }

  /** Dismiss a thread's notification and drop its stored history. */
  @PluginMethod
  public void clear(PluginCall call) {
    S360Notifier.cancel(getContext(), call.getString("tag", ""));
    call.resolve();
  }
}

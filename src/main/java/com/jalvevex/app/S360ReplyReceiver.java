/*
 * Handles a direct reply typed into a notification without starting the activity. onReceive reads
 * the RemoteInput text and thread coordinates, then hands the network call to a background thread
 * under goAsync. send builds a JSON body from the cached session and POSTs it, returning null on a
 * 2xx status or a short reason otherwise. The result then drives S360Notifier.addOwn on success or
 * S360Notifier.failed on error, and the pending result is finished afterwards.
 */
package com.jalvevex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Headless reply endpoint. Fires when the user types straight from a notification shade, without
 * the activity starting. Reads the RemoteInput, POSTs it to the server with the cached device key,
 * and updates the thread on success, or adds a visible "not sent" bubble on failure.
 */
public class S360ReplyReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    Bundle res = RemoteInput.getResultsFromIntent(intent);
    CharSequence txt = res == null ? null : res.getCharSequence(S360Notifier.REPLY_KEY);
    String tag = intent.getStringExtra(S360Notifier.EXTRA_TAG);
    String sid = intent.getStringExtra(S360Notifier.EXTRA_SID);
    // Without text or a thread tag there is nothing to send or repaint.
    if (txt == null || tag == null) return;
    final String text = txt.toString().trim();
    // A blank reply is not sent; the thread is only re-posted from its stored history.
    if (text.length() == 0) { S360Notifier.refresh(ctx, tag); return; }

    // goAsync keeps the broadcast alive past onReceive while the network call runs off the main
    // thread; pr.finish in the finally block must run on every path.
    final BroadcastReceiver.PendingResult pr = goAsync();
    new Thread(new Runnable() {
      @Override
      public void run() {
        String err = null;
        // Any exception, such as a timeout or an unreachable host, becomes a retry hint shown in
        // the thread.
        try { err = send(ctx, sid, tag, text); }
        catch (Exception e) { err = "Not sent. Check your internet and reply again."; }
        finally {
          try {
            if (err == null) S360Notifier.addOwn(ctx, tag, text);
            else S360Notifier.failed(ctx, tag, text, err);
          } catch (Exception ignored) {}
          pr.finish();
        }
      }
    }).start();
  }

  /** @return null on success, else a short human reason. */
  private static String send(Context ctx, String sid, String to, String text) throws Exception {
    SharedPreferences sp = S360Notifier.prefs(ctx);
    String server = sp.getString("server", "");
    String device = sp.getString("device", "");
    String key = sp.getString("key", "");
    // Without a cached session no request is made; the reason is shown as the failure bubble.
    if (server.length() == 0 || device.length() == 0 || key.length() == 0) {
      return "Open the app once to reply from here.";
    }
    JSONObject body = new JSONObject();
    body.put("device", device);
    body.put("key", key);
    // The thread's sid is used when present, else the sid cached by setAuth.
    body.put("sid", sid != null && sid.length() != 0 ? sid : sp.getString("sid", ""));
    body.put("to", to);
    body.put("text", text);
    // Trailing slashes are stripped, so a server value ending in "//" still yields a single slash
    // before v1.
    HttpURLConnection c = (HttpURLConnection) new URL(server.replaceAll("/+$", "") + "/v1/push/reply")
        .openConnection();
    try {
      c.setConnectTimeout(20000);
      c.setReadTimeout(25000);
      c.setRequestMethod("POST");
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      c.setDoOutput(true);
      OutputStream os = c.getOutputStream();
      os.write(body.toString().getBytes("UTF-8"));
      os.close();
      int code = c.getResponseCode();
      // Any 2xx status counts as sent, and the response body is not read.
      if (code >= 200 && code < 300) return null;
      String msg = "";
      InputStream es = c.getErrorStream();
      if (es != null) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = es.read(buf)) > 0) bo.write(buf, 0, n);
        es.close();
        // Only an error body shaped like {"error":{"message":...}} supplies the reason; anything
        // else falls through to the generic message below.
        try { msg = new JSONObject(new String(bo.toByteArray(), "UTF-8")).getJSONObject("error")
            .optString("message", ""); } catch (Exception ignored) {}
      }
      return msg.length() > 0 ? msg : "Not sent. Open the app and try again.";
    } finally {
      c.disconnect();
    }
  }
}

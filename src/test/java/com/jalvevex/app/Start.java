/*
 * Runs the app as a phone on Robolectric and replays a script of JSON lines against it, with a
 * local backend stub listening. Each line is first expanded for the backend URL and relative
 * times. It is then handed to play, which acts as the web layer, the system or the user. After
 * each line, Start prints the answers the web layer has not yet read, and after a push or a reply
 * line it also prints the notifications.
 */
package com.jalvevex.app;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.jalvevex.stubs.BackendStub;
import com.jalvevex.stubs.ContactsAppStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric as the phone and plays the web layer and the user from a file of
 * JSON lines (-Dlines=FILE; see README.md), printing every answer the web layer gets and what the
 * phone shows. Not a test: surefire runs it only when asked with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /**
   * Matches "${in N}", with N in whole seconds; each match becomes the epoch millis N seconds from
   * when the line is read, so "${in 30}" read at 1000000 ms becomes 1030000.
   */
  private static final Pattern IN_SECONDS = Pattern.compile("\\$\\{in (\\d+)\\}");

  @Test
  public void run() throws Exception {
    // The try-with-resources stops the backend's HTTP server even when a line throws.
    try (BackendStub backend = new BackendStub()) {
      Phone phone = new Phone();
      for (String text : Files.readAllLines(Paths.get(System.getProperty("lines")))) {
        if (text.trim().isEmpty()) continue;
        // "${backend}" is swapped for the stub's loopback URL first, so the time pattern runs on
        // text that is already expanded.
        Matcher in = IN_SECONDS.matcher(text.replace("${backend}", backend.url()));
        StringBuffer expanded = new StringBuffer();
        while (in.find()) {
          // The replacement is only digits, so the '$' and '\' that appendReplacement treats
          // specially cannot appear in it.
          in.appendReplacement(expanded, String.valueOf(System.currentTimeMillis() + 1000 * Long.parseLong(in.group(1))));
        }
        // appendTail adds the text after the last match; the whole line must then parse as one
        // JSON object, or the run stops.
        JSONObject line = new JSONObject(in.appendTail(expanded).toString());
        System.out.println("> " + line);
        play(phone, line);
        for (JSONObject answer : phone.unread()) System.out.println("answer " + answer);
        // Notifications are printed only after the two kinds of line that can change them.
        if (line.has("push") || line.has("reply")) {
          for (Notification n : phone.notifications()) System.out.println("notification " + shown(n));
        }
      }
      System.out.println("backend received " + backend.received());
    }
  }

  /**
   * Chooses one action from the first key found in this order, so a line holding several of these
   * keys acts only on the first.
   */
  private static void play(Phone phone, JSONObject line) throws Exception {
    if (line.has("pluginId")) {
      phone.call(line.getString("pluginId"), line.getString("methodName"), line.optJSONObject("options"));
    } else if (line.has("grant")) {
      JSONArray list = line.getJSONArray("grant");
      String[] permissions = new String[list.length()];
      for (int i = 0; i < permissions.length; i++) permissions[i] = list.getString(i);
      phone.grant(permissions);
    } else if (line.has("fix")) {
      phone.fix(line.getJSONObject("fix").getDouble("lat"), line.getJSONObject("fix").getDouble("lng"));
    } else if (line.has("push")) {
      Map<String, String> data = new HashMap<>();
      JSONObject push = line.getJSONObject("push");
      for (java.util.Iterator<String> k = push.keys(); k.hasNext(); ) {
        String key = k.next();
        data.put(key, push.getString(key));
      }
      phone.push(data);
    } else if (line.has("tap")) {
      phone.tap(phone.thread(line.getString("tap")));
    } else if (line.has("reply")) {
      phone.reply(line.getJSONObject("reply").getString("tag"), line.getJSONObject("reply").getString("text"));
    } else if (line.optJSONObject("answer") == null) {
      phone.cancelScreen();
    } else if (line.getJSONObject("answer").has("file")) {
      // A relative path is resolved against the working directory, so Uri.fromFile gets an
      // absolute file Uri.
      File file = new File(line.getJSONObject("answer").getString("file")).getAbsoluteFile();
      phone.answerScreen(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    } else {
      JSONObject contact = line.getJSONObject("answer");
      phone.answerScreen(Activity.RESULT_OK,
          ContactsAppStub.picked(phone.app, contact.getString("name"), contact.optString("phone", null)));
    }
  }

  /**
   * Flattens a notification into its title, text and channel id, and adds one "sender: text" line
   * per message when it uses MessagingStyle.
   */
  private static JSONObject shown(Notification n) throws Exception {
    JSONObject out = new JSONObject()
        .put("title", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        .put("text", n.extras.getCharSequence(Notification.EXTRA_TEXT))
        .put("channel", n.getChannelId());
    NotificationCompat.MessagingStyle style =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
    if (style != null) {
      JSONArray messages = new JSONArray();
      for (NotificationCompat.MessagingStyle.Message m : style.getMessages()) {
        // A message with no Person is printed as sent by "You".
        messages.put((m.getPerson() == null ? "You" : m.getPerson().getName()) + ": " + m.getText());
      }
      out.put("messages", messages);
    }
    return out;
  }
}

/*
 * Turns each pushed data map into a posted notification and keeps a small per-thread chat history
 * so conversation notifications can be rebuilt at any time. show checks permission, registers
 * channels, then either appends a reply message to the thread store and repaints it through chat,
 * or posts a single BigText banner. Thread history is stored under "h:"+tag and metadata under
 * "m:"+tag in one SharedPreferences file, which show, addOwn, failed, refresh, cancel and
 * cancelAll all share. Every repaint reads that store back, and idOf maps a tag to a fixed id, so
 * a repaint replaces the thread's earlier notification. The reply action targets
 * S360ReplyReceiver, which calls back into addOwn or failed.
 */
package com.jalvevex.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a pushed data message into an Android notification.
 *
 * Messages flagged as replies ("reply" = "1") are stored per thread tag and rendered as MessagingStyle
 * notifications, so messages pile under one conversation; tags starting with "g:" render as group
 * conversations. Everything else is a single BigText banner.
 *
 * Direct reply without opening the app: the notification's RemoteInput action hands the typed text to
 * S360ReplyReceiver, which POSTs it to /v1/push/reply and then updates the thread.
 */
final class S360Notifier {

  private S360Notifier() {}

  // ---- Channels (importance frozen at first create; name/desc updatable) ----
  private static final String CH_CHAT = "s360_chat";
  /**
   * Channel ids are the keys the system stores user channel settings under; renaming one creates a
   * separate channel rather than renaming the existing one.
   */
  private static final String CH_ALERT = "s360_alerts";
  private static final String CH_INFO = "s360_updates";
  private static final String CH_BUS = "s360_bus";

  /** Intent extras carrying the thread coordinates (tap and direct-reply intents). */
  static final String EXTRA_OPEN = "s360open";
  static final String EXTRA_SID = "s360sid";
  static final String EXTRA_TAG = "s360tag";
  /**
   * RemoteInput result key that S360ReplyReceiver uses to read the typed reply text.
   */
  static final String REPLY_KEY = "s360reply";
  /**
   * One preferences file shared by all three classes: thread history and metadata, the cached
   * session (server, device, key, sid, uid, name), the push token and the pending tap payload.
   */
  static final String PREF = "s360push";
  private static final int ACCENT = Color.parseColor("#5B3DF5");
  /**
   * Used by trim: when a ninth message is appended, the oldest one is dropped.
   */
  private static final int KEEP = 8; // messages kept per thread for the expanded view

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  /** Stable id from a thread tag or notification key (replies/updates replace in place). */
  private static int idOf(String tag) {
    // The hash is masked to its low 20 bits, so ids fall in 0x05300000..0x053FFFFF; null and ""
    // both give 0x05300000, and tags whose hashes share the low 20 bits get the same id.
    return 0x05300000 + ((tag == null ? "" : tag).hashCode() & 0x000FFFFF);
  }

  /**
   * Missing keys become "", so callers can use length() and equals() without null checks.
   */
  private static String s(Map<String, String> d, String k) {
    String v = d.get(k);
    return v == null ? "" : v;
  }

  private static void channels(Context ctx) {
    // Channels exist only from API 26; on older versions the builder's channel id is ignored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    NotificationChannel chat = new NotificationChannel(
        CH_CHAT, "Chats", NotificationManager.IMPORTANCE_HIGH);
    chat.setDescription("Community chat and private messages");
    NotificationChannel alert = new NotificationChannel(
        CH_ALERT, "SOS & emergency alerts", NotificationManager.IMPORTANCE_HIGH);
    alert.setDescription("SOS and emergency notices");
    alert.enableVibration(true);
    NotificationChannel info = new NotificationChannel(
        CH_INFO, "Updates", NotificationManager.IMPORTANCE_DEFAULT);
    info.setDescription("Notices, visitors, parcels, bills, complaints, leave and other updates");
    // Runs on every show; re-creating an existing channel updates its name and description but
    // keeps the importance already set.
    nm.createNotificationChannel(chat);
    nm.createNotificationChannel(alert);
    nm.createNotificationChannel(info);
    NotificationChannel bus = new NotificationChannel(CH_BUS, "School bus", NotificationManager.IMPORTANCE_HIGH);
    bus.setDescription("The bus has started, is near, has arrived; reached school");
    bus.enableVibration(true);
    nm.createNotificationChannel(bus);
  }

  private static int smallIcon(Context ctx) {
    int id = ctx.getResources().getIdentifier("ic_stat_s360", "drawable", ctx.getPackageName());
    // Fallback order: the dedicated status icon, then the app icon, then a system icon, so a zero
    // resource id is never posted.
    if (id == 0) id = ctx.getApplicationInfo().icon;
    return id != 0 ? id : android.R.drawable.ic_dialog_info;
  }

  private static Bitmap logo(Context ctx) {
    try {
      int id = ctx.getResources().getIdentifier("ic_launcher", "mipmap", ctx.getPackageName());
      // Returns null when the mipmap is missing or fails to decode.
      return id != 0 ? BitmapFactory.decodeResource(ctx.getResources(), id) : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** Tap action: launch/focus the app's launcher activity with the thread coordinates attached. */
  private static PendingIntent tap(Context ctx, String open, String sid, int id) {
    Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    // With no launch intent, only the package is set below, so the tap intent stays scoped to this
    // app.
    if (i == null) i = new Intent();
    i.setPackage(ctx.getPackageName());
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    i.putExtra(EXTRA_OPEN, open);
    i.putExtra(EXTRA_SID, sid);
    // The request code is the thread id, so each thread has its own PendingIntent, and
    // FLAG_UPDATE_CURRENT swaps in the newest open/sid extras when a thread is re-posted.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    return PendingIntent.getActivity(ctx, id, i, flags);
  }

  private static boolean allowed(Context ctx) {
    // On API 33+ the runtime permission is checked first; on every version the user-level switch
    // must also be on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
  }

  private static void post(Context ctx, int id, NotificationCompat.Builder b) {
    // Any SecurityException from notify is swallowed, so a failed post does not propagate to the
    // caller.
    try {
      NotificationManagerCompat.from(ctx).notify(id, b.build());
    } catch (SecurityException ignored) {
      // POST_NOTIFICATIONS revoked between the check and here; next push re-checks.
    }
  }

  /** Posts a notification for one data message payload. */
  static void show(Context ctx, Map<String, String> d) {
    // Returns before any history is written, so a reply message that arrives while notifications
    // are off is not added to its thread.
    if (!allowed(ctx)) return;
    channels(ctx);
    String kind = s(d, "k");
    String tag = s(d, "tag");
    String sid = s(d, "sid");
    // Untagged messages get a tag built from kind and timestamp, e.g. k "notice" with ts "42"
    // gives "notice:42"; with ts missing, every untagged message of that kind shares "notice:" and
    // replaces the previous one.
    if (tag.length() == 0) tag = kind + ":" + s(d, "ts");
    if ("1".equals(s(d, "reply"))) {
      // Conversation message: append to the thread's stored history and re-render the thread.
      JSONArray hist = history(ctx, tag);
      try {
        JSONObject own = new JSONObject();
        // The sender name is "frm", or the title "t" when "frm" is empty.
        own.put("f", s(d, "frm").length() > 0 ? s(d, "frm") : s(d, "t"));
        own.put("b", s(d, "b"));
        // Stamped with the device receive time, not a payload time, so history order follows
        // arrival.
        own.put("ts", System.currentTimeMillis());
        hist.put(own);
      } catch (Exception ignored) {}
      // Metadata is rewritten on every incoming reply message, so the latest open, sid, org and
      // grp values win for the whole thread.
      JSONObject info = new JSONObject();
      try {
        info.put("open", s(d, "open"));
        info.put("sid", sid);
        info.put("org", s(d, "org"));
        info.put("grp", s(d, "grp"));
        info.put("men", s(d, "men"));
      } catch (Exception ignored) {}
      save(ctx, tag, trim(hist), info);
      // quiet is false here, so each incoming message alerts, unlike the repaints after the user's
      // own replies.
      chat(ctx, tag, false, null);
      return;
    }
    boolean bus = "bus".equals(kind);
    // "sos" goes to the alert channel, "bus" to the bus channel and everything else to updates;
    // reply messages returned earlier, so only chat uses the chat channel.
    String channel = "sos".equals(kind) ? CH_ALERT : bus ? CH_BUS : CH_INFO;
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
        .setSmallIcon(smallIcon(ctx))
        .setColor(ACCENT)
        .setLargeIcon(logo(ctx))
        .setContentTitle(s(d, "t"))
        .setContentText(s(d, "b"))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(s(d, "b")))
        .setSubText(s(d, "org"))
        .setAutoCancel(true)
        .setPriority("sos".equals(kind) ? NotificationCompat.PRIORITY_MAX
            : bus ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
        .setCategory("sos".equals(kind) ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_EVENT)
        .setContentIntent(tap(ctx, s(d, "open"), sid, idOf(tag)));
    post(ctx, idOf(tag), b);
  }

  // ---- Thread store: history under "h:<tag>", metadata under "m:<tag>" ----

  private static JSONArray history(Context ctx, String tag) {
    // Missing or unparsable stored JSON yields an empty history, and meta does the same, so a
    // corrupt entry resets the thread instead of throwing.
    try { return new JSONArray(prefs(ctx).getString("h:" + tag, "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  private static JSONObject meta(Context ctx, String tag) {
    try { return new JSONObject(prefs(ctx).getString("m:" + tag, "{}")); }
    catch (Exception e) { return new JSONObject(); }
  }

  private static JSONArray trim(JSONArray h) {
    if (h.length() <= KEEP) return h;
    JSONArray out = new JSONArray();
    // Copies the last KEEP entries, e.g. with 11 stored it copies indexes 3 through 10.
    for (int i = h.length() - KEEP; i < h.length(); i++) out.put(h.opt(i));
    return out;
  }

  private static void save(Context ctx, String tag, JSONArray h, JSONObject meta) {
    // History and metadata go through one editor and are committed together; a null meta leaves
    // the stored metadata unchanged.
    SharedPreferences.Editor ed = prefs(ctx).edit().putString("h:" + tag, h.toString());
    if (meta != null) ed.putString("m:" + tag, meta.toString());
    ed.apply();
  }

  /** Re-render a thread from stored history, optionally with an extra system bubble. */
  private static void chat(Context ctx, String tag, boolean quiet, String errBubble) {
    JSONArray hist = history(ctx, tag);
    JSONObject meta = meta(ctx, tag);
    // An empty or cleared thread posts nothing, so refresh and failed are no-ops after cancel, and
    // the error bubble is not shown either.
    if (hist.length() == 0) return;
    String myName = prefs(ctx).getString("name", "");
    // Own messages are added with a null person below, which MessagingStyle attributes to this
    // "me" user.
    Person me = new Person.Builder().setName("You").setKey("me").build();
    NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
    String grp = meta.optString("grp", "");
    boolean group = tag.startsWith("g:");
    if (group) {
      style.setConversationTitle(grp.length() > 0 ? grp : meta.optString("org", ""));
      style.setGroupConversation(true);
    }
    String last = "", lastFrom = "";
    // theirs counts other people's messages in the trimmed history, so the badge number is at most
    // KEEP; last and lastFrom end on the newest such message.
    int theirs = 0;
    for (int i = 0; i < hist.length(); i++) {
      JSONObject m = hist.optJSONObject(i);
      if (m == null) continue;
      boolean own = m.optBoolean("me", false);
      Person p = own ? null
          : new Person.Builder().setName(m.optString("f", "Message"))
              .setKey("p:" + m.optString("f", "")).build();
      style.addMessage(m.optString("b", ""), m.optLong("ts", System.currentTimeMillis()), p);
      if (!own) {
        theirs++;
        last = m.optString("b", "");
        lastFrom = m.optString("f", "");
      }
    }
    // The error bubble is never stored, so it disappears at the next repaint.
    if (errBubble != null) style.addMessage(errBubble, System.currentTimeMillis(), (Person) null);
    int id = idOf(tag);
    String sid = meta.optString("sid", "");
    // Direct reply without opening the app.
    RemoteInput input = new RemoteInput.Builder(REPLY_KEY)
        .setLabel("Reply" + (myName.length() > 0 ? " as " + myName : "")).build();
    Intent ri = new Intent(ctx, S360ReplyReceiver.class);
    ri.setPackage(ctx.getPackageName());
    ri.putExtra(EXTRA_TAG, tag);
    ri.putExtra(EXTRA_SID, sid);
    // From API 31 the reply intent must be mutable so the system can add the RemoteInput results;
    // the thread id as request code keeps each thread's tag and sid separate.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    PendingIntent rp = PendingIntent.getBroadcast(ctx, id, ri, flags);
    int icon = ctx.getResources().getIdentifier("ic_stat_s360", "drawable", ctx.getPackageName());
    NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
        icon != 0 ? icon : android.R.drawable.ic_menu_send, "Reply", rp)
        .addRemoteInput(input)
        .setAllowGeneratedReplies(true)
        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
        .setShowsUserInterface(false)
        .build();
    // A group chat is titled by grp or else org; a one-to-one chat uses the last other sender,
    // which is empty if the history holds only own messages.
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CHAT)
        .setSmallIcon(smallIcon(ctx))
        .setColor(ACCENT)
        .setLargeIcon(logo(ctx))
        .setStyle(style)
        .setContentTitle(group ? (grp.length() > 0 ? grp : meta.optString("org", "")) : lastFrom)
        // Group chats show "Sender: message"; on a 1:1 chat the sender is already the title.
        .setContentText(group && lastFrom.length() > 0 ? (lastFrom + ": " + last) : last)
        .setSubText(meta.optString("org", ""))
        .setNumber(theirs)
        .setAutoCancel(true)
        .setOnlyAlertOnce(quiet)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setContentIntent(tap(ctx, meta.optString("open", ""), sid, id))
        .addAction(reply);
    // Repaints after the user's own reply, a failure or a refresh are both silent and alert only
    // once, so updating the thread does not ring again.
    if (quiet) b.setSilent(true);
    post(ctx, id, b);
  }

  /** Own-message append (direct reply) then repaint. Called by S360ReplyReceiver. */
  static void addOwn(Context ctx, String tag, String text) {
    JSONArray h = history(ctx, tag);
    try {
      JSONObject m = new JSONObject();
      // The "me" flag is what chat uses to render the entry as the user's own and to leave it out
      // of the badge count.
      m.put("f", "You"); m.put("b", text); m.put("ts", System.currentTimeMillis()); m.put("me", true);
      h.put(m);
    } catch (Exception ignored) {}
    // Passing null metadata keeps the thread's existing open, sid and group info.
    save(ctx, tag, trim(h), null);
    chat(ctx, tag, true, null);
  }

  /** Direct-reply failure: show the text with the reason inline in the thread. */
  static void failed(Context ctx, String tag, String text, String why) {
    // For example text "hi" with reason "Open the app once to reply from here." shows ⚠️ Not sent:
    // "hi" · Open the app once to reply from here.
    chat(ctx, tag, true, "⚠️ Not sent: \"" + text + "\" · " + why);
  }

  /** Repaint a thread from stored history. */
  static void refresh(Context ctx, String tag) { chat(ctx, tag, true, null); }

  /** Remove the posted notification for a thread and its stored history. */
  static void cancel(Context ctx, String tag) {
    // An empty tag is ignored; otherwise the posted notification and both store keys for that tag
    // are removed.
    if (tag == null || tag.length() == 0) return;
    try { NotificationManagerCompat.from(ctx).cancel(idOf(tag)); } catch (Exception ignored) {}
    prefs(ctx).edit().remove("h:" + tag).remove("m:" + tag).apply();
  }

  /** Remove ALL posted notifications and cached threads (logout). */
  static void cancelAll(Context ctx) {
    try { NotificationManagerCompat.from(ctx).cancelAll(); } catch (Exception ignored) {}
    SharedPreferences sp = prefs(ctx);
    SharedPreferences.Editor ed = sp.edit();
    // Only thread keys are removed; the session fields, token and pending tap payload stay in the
    // file.
    for (String k : sp.getAll().keySet()) if (k.startsWith("h:") || k.startsWith("m:")) ed.remove(k);
    ed.apply();
  }
}

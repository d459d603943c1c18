package com.jalvevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.jalvevex.stubs.BackendStub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private BackendStub backend;
  private Phone phone;

  @Before
  public void start() throws Exception {
    backend = new BackendStub();
    phone = new Phone();
  }

  @After
  public void stop() {
    backend.close();
  }

  /**
   * Builds a chat push whose tag names the thread and whose open path is handed back on a tap.
   */
  private static Map<String, String> chat(String tag, String from, String text) {
    Map<String, String> d = new HashMap<>();
    d.put("k", "chat");
    d.put("reply", "1");
    d.put("tag", tag);
    d.put("frm", from);
    d.put("b", text);
    d.put("grp", "Tower A");
    d.put("sid", "s-9");
    d.put("open", "/chat/" + tag);
    return d;
  }

  /**
   * Stores the server and credentials that a reply from the shade is sent with; the reply's sid
   * comes from the push ("s-9"), not from here.
   */
  private void setAuth() throws Exception {
    phone.call("S360Push", "setAuth", new JSONObject().put("server", backend.url()).put("device", "dev-1")
        .put("key", "key-1").put("sid", "s-1").put("name", "Meera"));
  }

  private static List<NotificationCompat.MessagingStyle.Message> messages(Notification n) {
    return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
  }

  private static CharSequence last(Notification n) {
    List<NotificationCompat.MessagingStyle.Message> all = messages(n);
    return all.get(all.size() - 1).getText();
  }

  @Test
  public void registerAnswersATokenWhetherOrNotNotificationsAreAllowed() throws Exception {
    // Posts without waiting, since register opens a permission prompt; await returns null while
    // the prompt waits for the user.
    String id = phone.post("S360Push", "register", null);
    assertNull(phone.await(id));
    // Granting nothing answers the open prompt with a denial for every permission asked; register
    // still answers, with a token.
    phone.grant();
    JSONObject refused = phone.answer(id).getJSONObject("data");
    assertFalse(refused.getBoolean("granted"));
    assertTrue(refused.getString("token").startsWith("123456789012:"));

    phone.grant(Manifest.permission.POST_NOTIFICATIONS);
    JSONObject granted = phone.call("S360Push", "register", null).getJSONObject("data");
    assertTrue(granted.getBoolean("granted"));
    // A second register returns the same token as the first.
    assertEquals(refused.getString("token"), granted.getString("token"));
    assertTrue(phone.call("S360Push", "status", null).getJSONObject("data").getBoolean("token"));
  }

  @Test
  public void pushesShowBannersByKindAndChatsAsOneThread() throws Exception {
    phone.grant(Manifest.permission.POST_NOTIFICATIONS);
    Map<String, String> sos = new HashMap<>();
    sos.put("k", "sos");
    sos.put("t", "SOS");
    sos.put("b", "Help at B-402");
    phone.push(sos);
    // A non-chat push makes one banner on the alerts channel.
    assertEquals(1, phone.notifications().size());
    assertEquals("s360_alerts", phone.notifications().get(0).getChannelId());

    phone.push(chat("g:tower", "Asha", "Water is off"));
    phone.push(chat("g:tower", "Ravi", "Thanks"));
    // Two pushes with the same tag repaint one thread notification, so there are two notifications
    // in all.
    assertEquals(2, phone.notifications().size());
    Notification thread = phone.thread("g:tower");
    assertEquals("s360_chat", thread.getChannelId());
    NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(thread);
    assertTrue(style.isGroupConversation());
    assertEquals("Tower A", style.getConversationTitle());
    assertEquals(2, style.getMessages().size());
    assertEquals("Asha", style.getMessages().get(0).getPerson().getName());
    assertEquals("Thanks", style.getMessages().get(1).getText());
  }

  @Test
  public void aReplyFromTheShadeIsSentOrShownAsNotSent() throws Exception {
    phone.grant(Manifest.permission.POST_NOTIFICATIONS);
    setAuth();
    phone.push(chat("u:asha", "Asha", "Are you home?"));
    // Returns once the thread's notification has been repainted.
    phone.reply("u:asha", "On my way");
    JSONObject sent = backend.replies("u:asha").get(0);
    assertEquals("dev-1", sent.getString("device"));
    assertEquals("key-1", sent.getString("key"));
    assertEquals("s-9", sent.getString("sid"));
    assertEquals("On my way", sent.getString("text"));
    // The user's own line carries no person.
    assertNull(messages(phone.thread("u:asha")).get(1).getPerson());
    assertEquals("On my way", last(phone.thread("u:asha")));

    // From now on the backend refuses replies with this reason, which the thread shows next to the
    // unsent text.
    backend.refuse("This chat is closed");
    phone.reply("u:asha", "Hello?");
    assertTrue(last(phone.thread("u:asha")).toString().contains("Not sent: \"Hello?\" · This chat is closed"));

    // Without auth, a reply cannot be sent and the thread shows a hint instead.
    phone.call("S360Push", "clearAuth", null);
    phone.push(chat("u:asha", "Asha", "Still there?"));
    phone.reply("u:asha", "Yes");
    assertTrue(last(phone.thread("u:asha")).toString().endsWith("Open the app once to reply from here."));
    // Only the first reply reached the backend's records.
    assertEquals(1, backend.replies("u:asha").size());
  }

  @Test
  public void aTapOpensTheAppWithItsThreadOnce() throws Exception {
    phone.grant(Manifest.permission.POST_NOTIFICATIONS);
    phone.push(chat("g:tower", "Asha", "Water is off"));
    // The tap comes before any listener; the open event is held and delivered once addListener
    // runs.
    phone.tap(phone.thread("g:tower"));
    String listener = phone.post("S360Push", "addListener", new JSONObject().put("eventName", "open"));
    JSONObject open = phone.await(listener).getJSONObject("data");
    assertEquals("/chat/g:tower", open.getString("open"));
    assertEquals("s-9", open.getString("sid"));

    // takeOpen returns the pending open path once; after that, both fields are empty strings.
    assertEquals("/chat/g:tower", phone.call("S360Push", "takeOpen", null).getJSONObject("data").getString("open"));
    JSONObject again = phone.call("S360Push", "takeOpen", null).getJSONObject("data");
    assertEquals("", again.getString("open"));
    assertEquals("", again.getString("sid"));
  }

  @Test
  public void clearAndClearAuthRemoveThreads() throws Exception {
    phone.grant(Manifest.permission.POST_NOTIFICATIONS);
    setAuth();
    phone.call("S360Push", "register", null);
    phone.push(chat("g:tower", "Asha", "Water is off"));
    phone.push(chat("u:ravi", "Ravi", "Hi"));
    // Thread entries live in the notifier's prefs under keys made from the tag with a prefix.
    SharedPreferences prefs = S360Notifier.prefs(phone.app);

    // Clearing one tag removes only that thread's notification and entries.
    phone.call("S360Push", "clear", new JSONObject().put("tag", "g:tower"));
    assertNull(phone.thread("g:tower"));
    assertNotNull(phone.thread("u:ravi"));
    assertFalse(prefs.contains("h:g:tower"));
    assertTrue(prefs.contains("h:u:ravi"));

    // clearAuth removes every notification, the thread entries and the key, but keeps server, sid
    // and token.
    phone.call("S360Push", "clearAuth", null);
    assertTrue(phone.notifications().isEmpty());
    assertFalse(prefs.contains("h:u:ravi"));
    assertFalse(prefs.contains("m:u:ravi"));
    assertFalse(prefs.contains("key"));
    assertEquals(backend.url(), prefs.getString("server", ""));
    assertEquals("s-1", prefs.getString("sid", ""));
    assertTrue(prefs.contains("token"));
  }
}

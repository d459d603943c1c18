/*
 * Drives, through the Phone harness, the three app jobs that send the user to another screen:
 * picking a contact, saving a file and opening the app's settings. Each test posts or calls a
 * plugin method, then plays the other screen's result or a cancel, and checks the JSON answer the
 * web layer gets. Where a screen is expected, the tests also check what the phone started.
 */
package com.jalvevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.jalvevex.stubs.ContactsAppStub;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that open another screen: a contact pick, saving a file, the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /**
   * JUnit makes a new instance for each test method, so every test starts with its own Phone.
   */
  private final Phone phone = new Phone();

  @Test
  public void pickAnswersThePickedContactOrCancelled() throws Exception {
    // post returns the call's id; the null from await shows that no answer has come while the
    // picker is still open.
    String id = phone.post("ContactPick", "pick", null);
    assertNull(phone.await(id));
    phone.answerScreen(Activity.RESULT_OK, ContactsAppStub.picked(phone.app, "Asha Rao", "+91 98765 43210"));
    JSONObject data = phone.answer(id).getJSONObject("data");
    assertEquals("Asha Rao", data.getString("name"));
    assertEquals("+91 98765 43210", data.getString("phone"));

    id = phone.post("ContactPick", "pick", null);
    phone.await(id);
    // The contact has no number, so the answer must still hold a phone field, as an empty string.
    phone.answerScreen(Activity.RESULT_OK, ContactsAppStub.picked(phone.app, "No Number", null));
    assertEquals("", phone.answer(id).getJSONObject("data").getString("phone"));

    id = phone.post("ContactPick", "pick", null);
    phone.await(id);
    // Backing out of the picker must still answer the pending call, with cancelled set to true in
    // data.
    phone.cancelScreen();
    assertTrue(phone.answer(id).getJSONObject("data").getBoolean("cancelled"));
  }

  @Test
  public void saveWritesTheDecodedBytesWhereTheUserChose() throws Exception {
    File file = File.createTempFile("saved", ".bin");
    // The data field is base64 text, and no answer comes until the user chooses where to save it.
    String id = phone.post("SaveFile", "save", new JSONObject().put("name", "a.bin").put("data", "AAEC/w=="));
    phone.await(id);
    // The chosen place is a temp file's Uri, so the test can read back what was written there.
    phone.answerScreen(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertEquals(Uri.fromFile(file).toString(), phone.answer(id).getJSONObject("data").getString("uri"));
    assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, Files.readAllBytes(file.toPath()));

    id = phone.post("SaveFile", "save", new JSONObject().put("name", "a.bin").put("data", "AAEC/w=="));
    phone.await(id);
    phone.cancelScreen();
    assertTrue(phone.answer(id).getJSONObject("data").getBoolean("cancelled"));
  }

  @Test
  public void saveWithNothingToSaveOpensNoScreen() throws Exception {
    // call returns the answer at once; empty data must be turned down before any screen starts,
    // which the null next started activity confirms.
    JSONObject answer = phone.call("SaveFile", "save", new JSONObject().put("name", "a.bin").put("data", ""));
    assertEquals("Nothing to save", answer.getJSONObject("error").getString("message"));
    assertNull(shadowOf(phone.activity).getNextStartedActivityForResult());
  }

  @Test
  public void openSettingsShowsThisAppsDetails() throws Exception {
    assertTrue(phone.call("LiveLocation", "openSettings", null).getBoolean("success"));
    Intent shown = shadowOf(phone.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shown.getAction());
    // The Uri names this app's own package, so settings open on its details page.
    assertEquals(Uri.parse("package:com.jalvevex.app"), shown.getData());
  }
}

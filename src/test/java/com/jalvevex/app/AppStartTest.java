/*
 * Starts the app once and checks that each of the five plugins answers checkPermissions with
 * success through the web bridge, which shows each one is registered.
 */
package com.jalvevex.app;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void theBridgeAnswersEachOfTheFivePlugins() throws Exception {
    Phone phone = new Phone();
    for (String plugin : new String[] {"LiveLocation", "ContactPick", "SaveFile", "S360Push", "GoogleLogin"}) {
      JSONObject answer = phone.call(plugin, "checkPermissions", null);
      assertTrue(plugin + ": " + answer, answer.getBoolean("success"));
    }
  }
}

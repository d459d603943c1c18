/*
 * Runs the LiveLocation plugin and its service end to end against BackendStub. Each test gets a
 * new backend and a new phone, and the backend is closed afterwards. Fixes are simulated through
 * the location manager, and the backend records what the service posted per lid.
 */
package com.jalvevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.jalvevex.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveLocationTest {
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
   * The end time goes as a string, and the trailing slash on server exercises the stripping in
   * send.
   */
  private JSONObject share(String lid, long until) throws Exception {
    return phone.call("LiveLocation", "start", new JSONObject().put("lid", lid).put("until", String.valueOf(until))
        .put("server", backend.url() + "/").put("device", "dev-1").put("key", "key-1"));
  }

  private String statusLid() throws Exception {
    return phone.call("LiveLocation", "status", null).getJSONObject("data").getString("lid");
  }

  @Test
  public void sharesEachFixWithTheServerUntilStopped() throws Exception {
    phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(share("walk-1", System.currentTimeMillis() + 3600_000).getJSONObject("data").getBoolean("started"));
    LiveLocationService service = phone.service(LiveLocationService.class);
    // A started service must be in the foreground with its notification.
    assertNotNull(shadowOf(service).getLastForegroundNotification());

    phone.fix(18.5, 73.8);
    // The POST runs on the service's network thread, so this polls for up to 500 × 10 ms = 5 s.
    for (int i = 0; i < 500 && backend.fixes("walk-1").isEmpty(); i++) Thread.sleep(10);
    JSONObject fix = backend.fixes("walk-1").get(0);
    assertEquals("dev-1", fix.getString("device"));
    assertEquals("key-1", fix.getString("key"));
    assertEquals(18.5, fix.getDouble("lat"), 0);
    assertEquals(73.8, fix.getDouble("lng"), 0);
    // While sharing, status reports the lid kept in the prefs.
    assertEquals("walk-1", statusLid());

    assertTrue(phone.call("LiveLocation", "stop", null).getBoolean("success"));
    // stop makes the service stop itself; pump then destroys it and forgets it.
    assertNull(phone.service(LiveLocationService.class));
    // The lid was removed from the prefs, so status reports an empty string.
    assertEquals("", statusLid());
  }

  @Test
  public void startIsRejectedWithoutPermissionLidOrFutureEnd() throws Exception {
    long hour = System.currentTimeMillis() + 3600_000;
    // No location permission has been granted yet.
    assertEquals("Location permission is not granted", share("walk-1", hour).getJSONObject("error").getString("message"));
    // The coarse permission is enough to pass the permission check, so the next two rejections
    // come from the lid and the end time.
    phone.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    assertEquals("Nothing to share", share("", hour).getJSONObject("error").getString("message"));
    assertEquals("Nothing to share",
        share("walk-1", System.currentTimeMillis() - 1).getJSONObject("error").getString("message"));
    assertNull(phone.service(LiveLocationService.class));
  }

  @Test
  public void aFixAfterTheEndStopsSharing() throws Exception {
    phone.grant(Manifest.permission.ACCESS_FINE_LOCATION);
    // The end is one second away.
    share("walk-2", System.currentTimeMillis() + 1000);
    assertNotNull(phone.service(LiveLocationService.class));
    Thread.sleep(1100);
    // This fix comes after the end, so the service's own end check stops sharing and posts
    // nothing.
    phone.fix(18.5, 73.8);
    assertNull(phone.service(LiveLocationService.class));
    assertEquals("", statusLid());
    assertTrue(backend.fixes("walk-2").isEmpty());
  }
}

/*
 * Shares the phone's location from a foreground service until an end time. Every command first
 * puts the service in the foreground, then either starts a session or ends it. start keeps the
 * intent and end time, subscribes to one location provider on the main looper, and arms an expiry
 * timer on the main handler. Each fix is turned into a JSON body on the main thread and posted by
 * a single network thread. stopSharing undoes all of this and stops the service, and it is reached
 * from stop, the timer, a late fix or a failed subscription.
 */
package com.jalvevex.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground service that shares the phone's location until a given time. Started by
 * LiveLocationPlugin with action "start" (the KEYS as string extras, "until" as epoch ms) or "stop".
 * Each fix is POSTed to the server's /v1/live/location; the session's lid and until are kept in the
 * "live_location" preferences, which the plugin reads.
 */
public class LiveLocationService extends Service implements LocationListener {

    /** String options of LiveLocation.start that the service needs: the session and the server. */
    static final String[] KEYS = { "lid", "server", "device", "key" };

    private static final String CHANNEL = "live_location";
    /**
     * A fixed id, so each call to goForeground replaces the same ongoing notification instead of
     * posting another.
     */
    private static final int NOTIFICATION_ID = 0x05400001;
    /**
     * The minimum time between fixes asked of the provider. The distance is 0, so fixes keep
     * coming while the phone stands still.
     */
    private static final long INTERVAL_MS = 10000L;

    /**
     * Timer callbacks, location callbacks and onStartCommand all run on the main thread, so
     * session and until are only touched there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so POSTs run one at a time in the order the fixes came, and
     * onLocationChanged never waits on the network.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * One shared instance, so removeCallbacks(expire) can cancel an earlier schedule.
     */
    private final Runnable expire = new Runnable() {
        @Override
        public void run() {
            stopSharing();
        }
    };
    /**
     * The start intent, whose string extras are read again for each fix; it is null while nothing
     * is shared, and fixes are then dropped.
     */
    private Intent session;
    /**
     * The end time in epoch ms; it is 0 if the extra is missing, which makes the timer delay 0 and
     * ends sharing at once.
     */
    private long until;

    private SharedPreferences prefs() {
        return getSharedPreferences("live_location", Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both actions arrive through startForegroundService, so the service goes to the
        // foreground at once, "stop" included.
        goForeground();
        // Any action other than "start", or a null intent, ends sharing.
        if (intent != null && "start".equals(intent.getAction())) {
            start(intent);
        } else {
            stopSharing();
        }
        // If the process dies the service is not recreated, and the prefs keep the last lid and
        // until until the next start or stop.
        return START_NOT_STICKY;
    }

    private void goForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O on; creating one with an existing id again keeps the existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Live location", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_s360)
            .setContentTitle("Sharing your live location")
            .setOngoing(true);
        // From Q on, a location-type foreground service must name its type here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, b.build());
        }
    }

    private void start(Intent intent) {
        session = intent;
        until = intent.getLongExtra("until", 0L);
        // apply writes to disk later, but readers in the same process see the new values at once.
        prefs().edit()
            .putString("lid", intent.getStringExtra("lid"))
            .putLong("until", until)
            .apply();
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS needs the fine permission; with only the coarse one the network provider answers.
        String provider = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            // Dropping the earlier subscription first means a repeated start, possibly with
            // another provider, leaves exactly one.
            lm.removeUpdates(this);
            lm.requestLocationUpdates(provider, INTERVAL_MS, 0f, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            stopSharing();
            return;
        }
        // This re-arms the timer for the new end. For example, until = now + 3600000 fires in an
        // hour; an until in the past gives delay 0.
        main.removeCallbacks(expire);
        main.postDelayed(expire, Math.max(0L, until - System.currentTimeMillis()));
    }

    private void stopSharing() {
        main.removeCallbacks(expire);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        // Clearing session before stopSelf makes a fix already queued on the main looper a no-op.
        session = null;
        prefs().edit().remove("lid").remove("until").apply();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (session == null) return;
        // The timer's delay is measured in uptime, which stops in deep sleep, so a fix may arrive
        // after the end before the timer runs; this check catches it.
        if (System.currentTimeMillis() >= until) {
            stopSharing();
            return;
        }
        // Only this string and the finished body cross to the network thread.
        final String server = session.getStringExtra("server");
        final JSONObject body = new JSONObject();
        // put throws only for a NaN or infinite double; the body is then sent with the fields put
        // so far.
        try {
            body.put("device", session.getStringExtra("device"));
            body.put("key", session.getStringExtra("key"));
            body.put("lid", session.getStringExtra("lid"));
            body.put("lat", loc.getLatitude());
            body.put("lng", loc.getLongitude());
            body.put("acc", loc.getAccuracy());
            body.put("ts", loc.getTime());
        } catch (Exception ignored) {}
        net.execute(new Runnable() {
            @Override
            public void run() {
                send(server, body);
            }
        });
    }

    /** POSTs one fix; a fix that cannot be sent is dropped, the next one follows. */
    private static void send(String server, JSONObject body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(server.replaceAll("/+$", "") + "/v1/live/location")
                .openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(25000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setDoOutput(true);
            OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // Reading the response code makes the request complete; the status itself is not
            // checked.
            c.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        main.removeCallbacks(expire);
        // shutdown lets POSTs already queued run but accepts no new ones.
        net.shutdown();
        super.onDestroy();
    }
}

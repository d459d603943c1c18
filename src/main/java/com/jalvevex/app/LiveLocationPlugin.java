/*
 * Exposes to the web layer a live location session run by LiveLocationService. start checks
 * location permission and the session end time, then starts the service with action start and the
 * call's values as extras. stop sends action stop only when a session id is stored. status reports
 * the stored id while its end time is ahead, plus the battery optimisation state. openSettings
 * opens the app's system settings page. Session state is read from the live_location shared
 * preferences under lid and until.
 */
package com.jalvevex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LiveLocation")
public class LiveLocationPlugin extends Plugin {

    /**
     * Below Android 6 permissions are granted at install time, so the check returns true there
     * without asking the system.
     */
    private boolean granted(Context ctx, String perm) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void start(PluginCall call) {
        try {
            Context ctx = getContext();
            // Either fine or coarse location must already be granted.
            if (!granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                call.reject("Location permission is not granted");
                return;
            }
            String lid = call.getString("lid", "");
            long until = 0L;
            // until arrives as a string of epoch milliseconds; a missing or unparsable value stays
            // 0, which the check below rejects as already past.
            try { until = Long.parseLong(call.getString("until", "0")); } catch (Exception ignore) {}
            if (lid == null || lid.length() == 0 || until <= System.currentTimeMillis()) {
                call.reject("Nothing to share");
                return;
            }

            Intent i = new Intent(ctx, LiveLocationService.class);
            i.setAction("start");
            // Each key in the service's KEYS list is copied from the call as a string, with null
            // or absent becoming empty; until is added separately as a long.
            for (String k : LiveLocationService.KEYS) {
                String v = call.getString(k, "");
                i.putExtra(k, v == null ? "" : v);
            }
            i.putExtra("until", until);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 startForegroundService is used, which obliges the started service
                // to go foreground promptly.
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
            // Android 13+ needs POST_NOTIFICATIONS to show the service's notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && getActivity() != null
                    && !granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) {
                try {
                    // The request is not awaited and its failure is ignored; the call resolves as
                    // started whether or not the user grants it.
                    getActivity().requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7302);
                } catch (Exception ignore) {}
            }
            JSObject out = new JSObject();
            out.put("started", true);
            call.resolve(out);
        } catch (Exception e) {
            // Any failure rejects with the exception's message when it has one.
            call.reject(e.getMessage() == null ? "Could not start live location" : e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            Context ctx = getContext();
            // Only send a stop if a session id is stored.
            SharedPreferences sp = ctx.getSharedPreferences("live_location", Context.MODE_PRIVATE);
            // With no stored id the call still resolves, so stop succeeds without effect when
            // nothing is stored.
            if (sp.getString("lid", "").length() > 0) {
                Intent i = new Intent(ctx, LiveLocationService.class);
                i.setAction("stop");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The stop action also goes through startForegroundService on Android 8+, so
                    // the service receives it as a start command.
                    ctx.startForegroundService(i);
                } else {
                    ctx.startService(i);
                }
            }
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage() == null ? "Could not stop live location" : e.getMessage());
        }
    }

    /// Reports the running session's id (empty if none or expired) and whether the
    /// app is exempt from battery optimisation.
    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        String lid = "";
        // Stays true below Android 6, when no PowerManager is returned, or when a step throws
        // before it is set.
        boolean unrestricted = true;
        try {
            Context ctx = getContext();
            SharedPreferences sp = ctx.getSharedPreferences("live_location", Context.MODE_PRIVATE);
            // Expired sessions don't count.
            if (sp.getLong("until", 0L) > System.currentTimeMillis()) {
                lid = sp.getString("lid", "");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                unrestricted = pm == null
                    || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
            }
        } catch (Exception ignore) {}
        out.put("lid", lid == null ? "" : lid);
        out.put("unrestricted", unrestricted);
        // Version of this native shell.
        out.put("v", 2);
        call.resolve(out);
    }

    /// Open THIS app's system settings page, e.g. so the user can pick "Unrestricted"
    /// for battery.
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Context ctx = getContext();
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.getPackageName()));
            // The flag allows startActivity to launch the settings screen from a non-Activity
            // context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open settings");
        }
    }
}

/*
 * Lets the web layer pick one phone number from the device contacts. pick launches the system
 * picker over phone rows and names picked as the callback for its result. picked resolves with
 * that row's display name and number, or with cancelled: true when nothing came back.
 */
package com.jalvevex.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ContactPick")
public class ContactPickPlugin extends Plugin {

    @PluginMethod
    public void pick(PluginCall call) {
        try {
            // Show the phone's own contact list and get one picked number.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // The string must match the name of the @ActivityCallback method below; the call is
            // handed back to that method along with the result.
            startActivityForResult(call, intent, "picked");
        } catch (Exception e) {
            call.reject("No contacts app found");
        }
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject out = new JSObject();
        Intent data = result == null ? null : result.getData();
        Uri uri = data == null ? null : data.getData();
        // A null result, any result code other than RESULT_OK, or a result without a URI all count
        // as a cancel, which resolves rather than rejects.
        if (result == null || result.getResultCode() != Activity.RESULT_OK || uri == null) {
            // Nothing was picked.
            out.put("cancelled", true);
            call.resolve(out);
            return;
        }
        Cursor cursor = null;
        try {
            String[] cols = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            cursor = getContext().getContentResolver().query(uri, cols, null, null, null);
            String name = "";
            String phone = "";
            // Columns are read by position, so indexes 0 and 1 follow the order of cols; an empty
            // or null cursor still resolves, with both fields as empty strings.
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0) == null ? "" : cursor.getString(0);
                phone = cursor.getString(1) == null ? "" : cursor.getString(1);
            }
            out.put("name", name);
            out.put("phone", phone);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Could not read the contact");
        } finally {
            if (cursor != null) {
                // A failing close is swallowed so it cannot throw after the call has already been
                // settled.
                try { cursor.close(); } catch (Exception ignored) {}
            }
        }
    }
}

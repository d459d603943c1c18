/*
 * Saves base64 data from the web layer to a file the user places. save checks that there is a name
 * and data, then opens the system create-document screen with the call kept. saved runs when that
 * screen returns; it decodes the data from the same call's options and writes it through the
 * content resolver. It answers with the file's uri, or with cancelled when the user backed out.
 */
package com.jalvevex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        // A missing name or data defaults to empty, so both cases are rejected below.
        String name = call.getString("name", "");
        String data = call.getString("data", "");
        if (name == null || name.length() == 0 || data == null || data.length() == 0) {
            call.reject("Nothing to save");
            return;
        }
        try {
            // Show the phone's own "save as" screen; the user picks where the file goes.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(call.getString("mime", "application/octet-stream"));
            intent.putExtra(Intent.EXTRA_TITLE, name);
            // "saved" must match the name of the @ActivityCallback method below.
            startActivityForResult(call, intent, "saved");
        } catch (Exception e) {
            // This is reached when no installed app handles the create-document intent.
            call.reject("No app found to save the file");
        }
    }

    @ActivityCallback
    private void saved(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result == null ? null : result.getData();
        Uri uri = data == null ? null : data.getData();
        JSObject out = new JSObject();
        // Backing out resolves with cancelled true rather than rejecting, so the web layer can
        // tell a cancel from a failure.
        if (result == null || result.getResultCode() != Activity.RESULT_OK || uri == null) {
            out.put("cancelled", true);
            call.resolve(out);
            return;
        }
        try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
            // The data is decoded only after the user has picked a place; bad base64, a null
            // stream or a write error all lead to the reject below.
            os.write(Base64.decode(call.getString("data", ""), Base64.DEFAULT));
        } catch (Exception e) {
            call.reject("Could not save the file");
            return;
        }
        out.put("uri", uri.toString());
        call.resolve(out);
    }
}

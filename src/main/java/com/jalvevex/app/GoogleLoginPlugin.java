/*
 * Gets a Google ID token for the web layer through libraries reached only by reflection, so the
 * class loads even when they are absent. signIn checks the client id and activity, then on the UI
 * thread tries modern, which builds a Credential Manager request and waits on a proxy callback. A
 * throw there, or a non-cancel error from that callback, falls to classic, which launches the
 * Google Sign-In intent whose result arrives in classicDone. Paths end in done, cancelled or a
 * reject carrying a short code string.
 */
package com.jalvevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

/// Native "Sign in with Google" dialog. Returns a Google ID token.
///
/// Written REFLECTIVELY, so it adapts at runtime: the modern androidx-Credentials
/// dialog if those libraries are present, the classic Google Sign-In dialog if only
/// those are, else a clean "not available" answer.
@CapacitorPlugin(name = "GoogleLogin")
public class GoogleLoginPlugin extends Plugin {

    // Bundle key under which the Google ID token credential stores its token.
    private static final String KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    @PluginMethod
    public void signIn(PluginCall call) {
        String clientId = call.getString("clientId", "");
        Activity act = getActivity();
        // An absent and an empty clientId both land here, since getString defaults to an empty
        // string.
        if (clientId == null || clientId.length() == 0) {
            call.reject("Google sign-in is not set up", "not_configured");
            return;
        }
        if (act == null) {
            call.reject("No screen to show Google on", "unavailable");
            return;
        }
        // Both dialogs are started from the main thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Catching Throwable means Errors, not only reflective exceptions, lead to
                    // classic.
                    modern(call, act, clientId);
                } catch (Throwable t) {
                    // Modern credentials libraries absent or incompatible —
                    // fall back to the classic dialog instead of failing.
                    classic(call, act, clientId);
                }
            }
        });
    }

    /// Resolve the JS caller with the id token, or fail cleanly.
    private void done(PluginCall call, String token) {
        // A null or empty token counts as failure, so the web side never receives an empty
        // idToken.
        if (token != null && token.length() != 0) {
            JSObject out = new JSObject();
            out.put("idToken", token);
            call.resolve(out);
        } else {
            call.reject("Google did not return a sign-in token", "no_token");
        }
    }

    /// The user closed the dialog: answer "cancelled", not an error.
    private void cancelled(PluginCall call) {
        JSObject out = new JSObject();
        out.put("cancelled", true);
        call.resolve(out);
    }

    // ---- modern: Android Credential Manager ------------------------------

    private void modern(final PluginCall call, final Activity act, final String clientId) throws Exception {
        // CredentialManager.create(context)
        Class<?> managerClass = Class.forName("androidx.credentials.CredentialManager");
        // create is static, so invoke gets null as its receiver; the activity is passed as the
        // Context.
        final Object manager = managerClass.getMethod("create", Context.class).invoke(null, act);

        // The request. Prefer the dedicated Sign-in-with-Google option;
        // fall back to the GoogleIdOption.
        Object option;
        // If the sign-in-with-Google builder is missing or its constructor fails, the catch builds
        // a GetGoogleIdOption instead; a failure there too escapes modern and sends signIn to
        // classic.
        try {
            Class<?> b = Class.forName("com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption$Builder");
            Object builder = b.getConstructor(String.class).newInstance(clientId);
            option = b.getMethod("build").invoke(builder);
        } catch (Throwable e) {
            Class<?> b = Class.forName("com.google.android.libraries.identity.googleid.GetGoogleIdOption$Builder");
            Object builder = b.getConstructor().newInstance();
            // Filtering by authorized accounts is off, so accounts not used with this app before
            // are offered too.
            b.getMethod("setFilterByAuthorizedAccounts", boolean.class).invoke(builder, false);
            b.getMethod("setServerClientId", String.class).invoke(builder, clientId);
            option = b.getMethod("build").invoke(builder);
        }
        Class<?> rb = Class.forName("androidx.credentials.GetCredentialRequest$Builder");
        Object requestBuilder = rb.getConstructor().newInstance();
        // getMethod needs the declared parameter type, so addCredentialOption is looked up with
        // CredentialOption rather than the option's concrete class.
        rb.getMethod("addCredentialOption", Class.forName("androidx.credentials.CredentialOption"))
          .invoke(requestBuilder, option);
        Object request = rb.getMethod("build").invoke(requestBuilder);

        // A real CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
        // built reflectively.
        Class<?> cbClass = Class.forName("androidx.credentials.CredentialManagerCallback");
        // A one-element array lets the anonymous handler flip it; after the first onResult or
        // onError, later callback invocations return null with no effect, so this callback settles
        // the call at most once.
        final boolean[] finished = { false };
        Object callback = Proxy.newProxyInstance(
                cbClass.getClassLoader(),
                new Class<?>[] { cbClass },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] a) {
                        String name = m.getName();
                        // A proxy routes Object methods through this handler too, so they are
                        // answered here; a null return for hashCode or equals would fail to unbox.
                        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                        if ("equals".equals(name)) return a != null && a.length == 1 && proxy == a[0];
                        if ("toString".equals(name)) return "GoogleLoginCallback";
                        if (finished[0]) return null;
                        if ("onResult".equals(name)) {
                            finished[0] = true;
                            String idToken = null;
                            try {
                                // a[0] is the GetCredentialResponse; an error anywhere in this
                                // unpacking leaves idToken null, which done turns into a no_token
                                // reject.
                                Object response = a[0];
                                Object credential = Class.forName("androidx.credentials.GetCredentialResponse")
                                        .getMethod("getCredential").invoke(response);
                                Bundle extras = (Bundle) Class.forName("androidx.credentials.Credential")
                                        .getMethod("getData").invoke(credential);
                                // Prefer the parsed credential class, fall back to the raw bundle.
                                try {
                                    Class<?> t = Class.forName("com.google.android.libraries.identity.googleid.GoogleIdTokenCredential");
                                    // createFrom is static, hence null as its receiver.
                                    Object parsed = t.getMethod("createFrom", Bundle.class).invoke(null, extras);
                                    idToken = (String) t.getMethod("getIdToken").invoke(parsed);
                                } catch (Throwable ignore) {}
                                // Reached when the parsed class is absent or gave no token; the
                                // raw credential data bundle is then read under KEY_ID_TOKEN.
                                if ((idToken == null || idToken.length() == 0) && extras != null) {
                                    idToken = extras.getString(KEY_ID_TOKEN);
                                }
                            } catch (Throwable ignore) {}
                            done(call, idToken);
                        } else if ("onError".equals(name)) {
                            finished[0] = true;
                            // The runtime class name of the error decides the branch: any name
                            // containing Cancellation resolves as cancelled, e.g. a class named
                            // GetCredentialCancellationException.
                            String kind = a != null && a.length > 0 && a[0] != null
                                    ? a[0].getClass().getName() : "";
                            if (kind.contains("Cancellation")) {
                                cancelled(call);
                            } else {
                                // Any other error: fall back to the classic dialog.
                                classic(call, act, clientId);
                            }
                        }
                        // Every method handled here, onResult and onError included, returns null,
                        // which matches their void return.
                        return null;
                    }
                });

        // Callbacks run on the main thread.
        Executor main = new Executor() {
            @Override public void execute(Runnable r) {
                // Each task gets a new Handler on the main looper, so results reach the callback
                // on the main thread whichever thread the manager finishes on.
                new Handler(Looper.getMainLooper()).post(r);
            }
        };
        // getMethod needs the exact parameter types of getCredentialAsync, so the request class
        // and the callback interface are named explicitly.
        Method getAsync = managerClass.getMethod(
                "getCredentialAsync", Context.class,
                Class.forName("androidx.credentials.GetCredentialRequest"),
                CancellationSignal.class, Executor.class, cbClass);
        // A fresh CancellationSignal is passed and not kept; the outcome arrives only through the
        // proxy callback.
        getAsync.invoke(manager, act, request, new CancellationSignal(), main, callback);
    }

    // ---- classic: Google Sign-In ------------------------------------------

    private void classic(final PluginCall call, final Activity act, final String clientId) {
        try {
            Class<?> gso       = Class.forName("com.google.android.gms.auth.api.signin.GoogleSignInOptions");
            Class<?> gsoBuilder= Class.forName("com.google.android.gms.auth.api.signin.GoogleSignInOptions$Builder");
            // The builder starts from the options in the static DEFAULT_SIGN_IN field, then asks
            // for an ID token for clientId and for the email.
            Object builder = gsoBuilder.getConstructor(gso)
                    .newInstance(gso.getField("DEFAULT_SIGN_IN").get(null));
            gsoBuilder.getMethod("requestIdToken", String.class).invoke(builder, clientId);
            gsoBuilder.getMethod("requestEmail").invoke(builder);
            Object options = gsoBuilder.getMethod("build").invoke(builder);

            Class<?> signInClient = Class.forName("com.google.android.gms.auth.api.signin.GoogleSignInClient");
            Object client = Class.forName("com.google.android.gms.auth.api.signin.GoogleSignIn")
                    .getMethod("getClient", Activity.class, gso).invoke(null, act, options);
            // Sign out first so the account picker always shows.
            try { signInClient.getMethod("signOut").invoke(client); } catch (Throwable ignore) {}
            Intent intent = (Intent) signInClient.getMethod("getSignInIntent").invoke(client);
            // classicDone must match this name; it receives the activity result together with the
            // same call.
            startActivityForResult(call, intent, "classicDone");
        } catch (Throwable t) {
            call.reject("Google sign-in is not available on this phone", "unavailable");
        }
    }

    @ActivityCallback
    private void classicDone(PluginCall call, ActivityResult result) {
        if (call == null) return;
        try {
            Intent data = result == null ? null : result.getData();
            Object task = Class.forName("com.google.android.gms.auth.api.signin.GoogleSignIn")
                    .getMethod("getSignedInAccountFromIntent", Intent.class).invoke(null, data);
            Object account = Class.forName("com.google.android.gms.tasks.Task")
                    .getMethod("getResult").invoke(task);
            String idToken = (String) Class.forName("com.google.android.gms.auth.api.signin.GoogleSignInAccount")
                    .getMethod("getIdToken").invoke(account);
            done(call, idToken);
        } catch (Throwable t) {
            int code = statusOf(t);
            // Status 12501 from the ApiException, or no status at all together with
            // RESULT_CANCELED, resolves as cancelled; e.g. status -1 with RESULT_OK falls through
            // to the reject.
            if (code == 12501 || (code < 0 && result != null && result.getResultCode() == Activity.RESULT_CANCELED)) {
                cancelled(call);
            } else {
                // A found status shows in both the message and the code, e.g. status 10 gives
                // "Google sign-in failed (10)" and google_10; without one the message is bare and
                // the code is google_0.
                call.reject(
                        "Google sign-in failed" + (code >= 0 ? " (" + code + ")" : ""),
                        "google_" + (code >= 0 ? code : 0));
            }
        }
    }

    /// Dig the status code out of the ApiException a Task throws, if present.
    private static int statusOf(Throwable t) {
        // Walks at most six links of the cause chain, enough to pass the InvocationTargetException
        // that wraps whatever the reflected getResult threw.
        for (int i = 0; t != null && i < 6; i++, t = t.getCause()) {
            try {
                if (t.getClass().getName().endsWith("ApiException")) {
                    // Matched by class name suffix, since ApiException is not imported; a failing
                    // lookup just moves on to the cause.
                    return (Integer) t.getClass().getMethod("getStatusCode").invoke(t);
                }
            } catch (Throwable ignore) {}
        }
        // -1 means no status was found; classicDone treats any negative value as that case.
        return -1;
    }
}

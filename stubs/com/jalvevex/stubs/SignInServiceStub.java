/*
 * STAND-IN for the device's sign-in service (Google accounts are not here): a Robolectric shadow of
 * android.credentials.CredentialManager.getCredential, registered for every Robolectric run by
 * robolectric.properties. A Google ID token request is answered with an ID token that it issues
 * for the request's server client id and one stand-in account; the token is an unsigned JWT whose
 * "aud" is that client id. Only a test's own call (answerNextWith) makes it answer with an error,
 * such as the user cancelling or no credential.
 */
package com.jalvevex.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class SignInServiceStub {

  private static final String GOOGLE_ID = "com.google.android.libraries.identity.googleid.";
  static final String ACCOUNT = "stand-in.user@example.com";

  private static String nextError;

  /** Makes the next request fail with this GetCredentialException type. */
  public static void answerNextWith(String errorType) {
    nextError = errorType;
  }

  @Resetter
  public static void reset() {
    nextError = null;
  }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    String error = nextError;
    nextError = null;
    if (error == null) {
      for (CredentialOption option : request.getCredentialOptions()) {
        if (!(GOOGLE_ID + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL").equals(option.getType())) continue;
        // Sign in with Google's option and the Google ID option keep the client id under their own keys.
        Bundle asked = option.getCredentialRetrievalData();
        String clientId = asked.getString(GOOGLE_ID + "siwg.BUNDLE_KEY_SERVER_CLIENT_ID",
            asked.getString(GOOGLE_ID + "BUNDLE_KEY_SERVER_CLIENT_ID"));
        Bundle data = new Bundle();
        data.putString(GOOGLE_ID + "BUNDLE_KEY_ID", ACCOUNT);
        data.putString(GOOGLE_ID + "BUNDLE_KEY_ID_TOKEN", idToken(clientId));
        Credential credential = new Credential(option.getType(), data);
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        return;
      }
      error = GetCredentialException.TYPE_NO_CREDENTIAL;
    }
    GetCredentialException e = new GetCredentialException(error, "Stand-in sign-in service: " + error);
    executor.execute(() -> callback.onError(e));
  }

  private static String idToken(String clientId) {
    long now = System.currentTimeMillis() / 1000;
    String claims;
    try {
      claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
          .put("sub", ACCOUNT).put("email", ACCOUNT).put("iat", now).put("exp", now + 3600).toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims) + ".";
  }

  private static String part(String json) {
    return Base64.encodeToString(json.getBytes(java.nio.charset.StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}

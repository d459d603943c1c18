/*
 * Drives GoogleLogin.signIn through the web bridge with a stubbed sign-in service. It covers a
 * token for the client id, rejection of an empty id, and the error path after a fallback.
 */
package com.jalvevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.credentials.GetCredentialException;
import android.util.Base64;

import com.jalvevex.stubs.SignInServiceStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
  private final Phone phone = new Phone();

  private JSONObject signIn(String clientId) throws Exception {
    return phone.call("GoogleLogin", "signIn", new JSONObject().put("clientId", clientId));
  }

  @Test
  public void signInAnswersAnIdTokenForTheClientId() throws Exception {
    String token = signIn("web-1.apps.googleusercontent.com").getJSONObject("data").getString("idToken");
    // The token's middle dot-separated part is base64url JSON, and its aud must equal the clientId
    // passed in.
    JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
    assertEquals("web-1.apps.googleusercontent.com", claims.getString("aud"));
  }

  @Test
  public void anEmptyClientIdIsRejectedBeforeAnyDialog() throws Exception {
    // The queued answer is used up by the next call that reaches the sign-in service.
    SignInServiceStub.answerNextWith(GetCredentialException.TYPE_USER_CANCELED);
    assertEquals("not_configured", signIn("").getJSONObject("error").getString("code"));
    // The cancel set above is still waiting: the empty call never reached the sign-in service.
    assertTrue(signIn("web-1").getJSONObject("data").getBoolean("cancelled"));
  }

  @Test
  public void anotherErrorFallsBackToTheClassicDialogWhichThisBuildLacks() throws Exception {
    SignInServiceStub.answerNextWith(GetCredentialException.TYPE_NO_CREDENTIAL);
    // With no classic dialog to fall back to, the call ends with the unavailable error code.
    assertEquals("unavailable", signIn("web-1").getJSONObject("error").getString("code"));
  }
}

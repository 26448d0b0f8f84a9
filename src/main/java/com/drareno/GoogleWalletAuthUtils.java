/*
 * Makes sure the server considers the current cookie session authorised. When check_session denies
 * access, it signs the returned session id with a private key held in the Android Keystore, posts
 * the signature and the matching public key to biometry_signin, and checks the session again. No
 * bearer token is sent, so the session state travels only in the cookies that
 * GoogleWalletApiClient stores between these calls. Every failure reaches the caller as an
 * exception.
 */
package com.drareno;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

import org.json.JSONObject;

/**
 * Minimal check_session using Android Keystore signature + biometry_signin.
 */
public final class GoogleWalletAuthUtils {

  private static final String TAG = "GoogleWalletAuthUtils";

  private static final String API_HOST = "https://platform.acme.example/api";
  private static final String KEY_ALIAS = "com.nexobank.wallet";
  private static final String CHECK_SESSION_URL = API_HOST + "/1/check_session";
  private static final String BIOMETRY_SIGNIN_URL = API_HOST + "/1/biometry_signin";
  private static final String SIGN_ALGORITHM = "SHA512withRSA";

  private GoogleWalletAuthUtils() {
  }

  /**
   * Returns at once when the first check grants access. Otherwise it throws unless a payload with
   * a non-empty sid comes back and the check after sign-in grants access.
   */
  public static void ensureSession(Context context) throws Exception {
    JSONObject check = GoogleWalletApiClient.request(context, CHECK_SESSION_URL, "POST", new JSONObject(), null);
    if (check.optBoolean("access", false)) {
      return;
    }
    JSONObject payload = check.optJSONObject("payload");
    if (payload == null) {
      throw new Exception("check_session failed: no payload");
    }
    String sid = payload.optString("sid", null);
    if (sid == null || sid.isEmpty()) {
      throw new Exception("check_session failed: no sid in payload");
    }
    signInWithSignature(context, sid);
    // The retry relies on any session cookie set by the biometry_signin response, which the client
    // stored in its per-host jar.
    JSONObject retry = GoogleWalletApiClient.request(context, CHECK_SESSION_URL, "POST", new JSONObject(), null);
    if (!retry.optBoolean("access", false)) {
      throw new Exception("check_session still failed after biometry_signin");
    }
  }

  private static void signInWithSignature(Context context, String sid) throws Exception {
    // Both helpers return "" on any failure, including a missing key under KEY_ALIAS. The check
    // below turns that into an exception.
    String publicKey = getPublicKeyBase64();
    String signature = signMessage(sid);
    if (publicKey.isEmpty() || signature.isEmpty()) {
      throw new Exception("Invalid parameters: missing publicKey or signature for sid");
    }

    JSONObject body = new JSONObject();
    body.put("key", publicKey);
    body.put("signature", signature);
    // Only the HTTP status of the sign-in response matters here: a non-2xx status throws inside
    // request, and the JSON body is discarded.
    GoogleWalletApiClient.request(context, BIOMETRY_SIGNIN_URL, "POST", body, null);
  }

  private static String getPublicKeyBase64() {
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
      if (!(entry instanceof KeyStore.PrivateKeyEntry)) return "";
      Certificate cert = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
      if (cert == null) return "";
      // The public key is taken from the entry's certificate and sent as its standard encoding,
      // Base64 without line breaks.
      byte[] der = cert.getPublicKey().getEncoded();
      return Base64.encodeToString(der, Base64.NO_WRAP);
    } catch (Exception ex) {
      Log.e(TAG, "getPublicKeyBase64 failed", ex);
      return "";
    }
  }

  private static String signMessage(String message) {
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
      if (!(entry instanceof KeyStore.PrivateKeyEntry)) return "";
      PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();

      Signature sig = Signature.getInstance(SIGN_ALGORITHM);
      sig.initSign(privateKey);
      // The signature covers the UTF-8 bytes of the sid exactly as the server returned it, so the
      // server can verify it against the key that is sent with it.
      sig.update(message.getBytes(StandardCharsets.UTF_8));
      byte[] signed = sig.sign();
      return Base64.encodeToString(signed, Base64.NO_WRAP);
    } catch (Exception ex) {
      Log.e(TAG, "signMessage failed", ex);
      return "";
    }
  }
}

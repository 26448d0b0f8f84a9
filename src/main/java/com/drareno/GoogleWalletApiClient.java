/*
 * Sends JSON requests over HttpURLConnection and keeps its own per-host cookie jar, so that one
 * request's session cookies go out with the next. Each call to request installs the shared cookie
 * handler as the process-wide default, sends the fixed device and app headers plus an optional
 * bearer token, and restores the previous handler afterwards. The handler's put stores Set-Cookie
 * values by host and cookie name. Its get first merges in WebView cookies for the URL and then
 * sends every stored cookie as one Cookie header. A 2xx body is parsed as a JSONObject; any other
 * status becomes an exception.
 */
package com.drareno;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Minimal HTTP client + cookie store for Google Wallet.
 */
public final class GoogleWalletApiClient {

  private static final String TAG = "GoogleWalletApiClient";

  private static final int CONNECT_TIMEOUT_MS = 30_000;
  private static final int READ_TIMEOUT_MS = 30_000;

  /**
   * Keyed by host, then by cookie name; each value is the full "name=value" text, ready to be
   * joined into a Cookie header. It is static, so it lasts for the life of the process and is
   * shared by all calls.
   */
  private static final Map<String, Map<String, String>> cookieStore = new ConcurrentHashMap<>();

  /**
   * Imports the WebView's cookies for this URL into the host's bucket. A name that is already
   * stored is kept, so cookies from our own responses win over WebView copies. Any failure, such
   * as the WebView not being available, is swallowed and leaves the store as it was.
   */
  private static void seedFromWebView(String urlStr, String host) {
    try {
      String raw = CookieManager.getInstance().getCookie(urlStr);
      if (raw == null || raw.isEmpty()) return;
      Map<String, String> bucket = cookieStore.computeIfAbsent(host, key -> new ConcurrentHashMap<>());
      for (String part : raw.split(";")) {
        String entry = part.trim();
        if (entry.isEmpty()) continue;
        int eq = entry.indexOf('=');
        // eq <= 0 skips entries with no '=' and entries with an empty name, such as "=x".
        if (eq <= 0) continue;
        String name = entry.substring(0, eq).trim();
        if (!bucket.containsKey(name)) {
          bucket.put(name, entry);
        }
      }
    } catch (Exception ignored) {
    }
  }

  private static final CookieHandler WALLET_COOKIE_HANDLER = new CookieHandler() {

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
      if (uri == null || responseHeaders == null) return;
      String host = uri.getHost();
      // Cookies are scoped only by host; path, domain, expiry and secure attributes are not
      // tracked.
      if (host == null) return;

      // Only the first Set-Cookie header entry is stored
      for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
        if (entry.getKey() == null) continue;
        if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
        if (entry.getValue() == null) continue;

        Map<String, String> bucket = cookieStore.computeIfAbsent(host, key -> new ConcurrentHashMap<>());
        for (String value : entry.getValue()) {
          if (value == null) continue;
          // Take the part before first ';' (name=value)
          String nameValue = value;
          // For example, "sid=abc; Path=/; HttpOnly" becomes "sid=abc" and is stored under "sid",
          // replacing any earlier value of that name.
          int semi = nameValue.indexOf(';');
          if (semi >= 0) {
            nameValue = nameValue.substring(0, semi);
          }
          nameValue = nameValue.trim();
          if (nameValue.isEmpty()) continue;
          int eq = nameValue.indexOf('=');
          if (eq <= 0) continue;
          String cookieName = nameValue.substring(0, eq).trim();
          bucket.put(cookieName, nameValue);
        }
        break;
      }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
      Map<String, List<String>> out = new HashMap<>();
      if (uri == null) return out;
      String urlStr = uri.toString();
      String host = uri.getHost();
      // WebView cookies are merged in before every lookup, so cookies a WebView set since the last
      // request are included.
      seedFromWebView(urlStr, host);
      Map<String, String> bucket = cookieStore.get(host);
      if (bucket == null || bucket.isEmpty()) return out;

      StringBuilder line = new StringBuilder();
      boolean first = true;
      // All values go out as a single joined header; for example, a bucket holding "a=1" and "b=2"
      // gives "Cookie: a=1; b=2". The order follows the map's iteration, not the order the cookies
      // were set in.
      for (String value : bucket.values()) {
        if (!first) line.append("; ");
        line.append(value);
        first = false;
      }
      List<String> cookieValues = new ArrayList<>();
      cookieValues.add(line.toString());
      out.put("Cookie", cookieValues);
      return out;
    }
  };

  private GoogleWalletApiClient() {
  }

  /**
   * JSON request.
   */
  public static JSONObject request(Context context, String urlString, String method, JSONObject body, String bearerToken)
    throws Exception {
    URL url = new URL(urlString);
    // The previous default is saved so it can be put back in finally. Between these two points,
    // other connections in the process also see the wallet handler.
    CookieHandler oldHandler = CookieHandler.getDefault();
    CookieHandler.setDefault(WALLET_COOKIE_HANDLER);

    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
      connection.setRequestMethod(method);
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      // Output is enabled only when a body will actually be written, which is the same condition
      // used below.
      connection.setDoOutput("POST".equals(method) && body != null);

      for (Map.Entry<String, String> header : buildHeaders(context).entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      if (bearerToken != null && !bearerToken.isEmpty()) {
        connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
      }

      if (body != null && "POST".equals(method)) {
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }

      // The status is read first, so that readResponse can choose between the error stream and the
      // normal stream.
      int code = connection.getResponseCode();
      String text = readResponse(connection);

      // Any non-2xx status throws, with the code, the URL and the raw body in the message. The
      // body is not parsed in that case.
      if (code < 200 || code > 299) {
        throw new Exception("[http][" + code + "](" + urlString + "): " + text);
      }
      // A 2xx response with an empty or non-JSON body makes the JSONObject constructor throw.
      return new JSONObject(text);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
      // This runs on success and on failure, so the default handler is always restored after the
      // call.
      CookieHandler.setDefault(oldHandler);
    }
  }

  // ---------------------------------------------------------------------------
  // Request headers
  // ---------------------------------------------------------------------------

  public static Map<String, String> buildHeaders(Context context) {
    // Each value starts as "unknown" and keeps it when the context is null or the lookup fails, so
    // every header is always present.
    String versionName = "unknown";
    String versionCode = "unknown";
    String uuid = "unknown";

    if (context != null) {
      try {
        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // versionCode comes from a second getPackageInfo call on the same package.
        versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
      } catch (PackageManager.NameNotFoundException ignored) {
      }
      try {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) uuid = androidId;
      } catch (Exception ignored) {
      }
    }

    String platformName = "android";
    String platformVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "unknown";
    String model = Build.MODEL != null ? Build.MODEL : "unknown";
    String device = Build.DEVICE != null ? Build.DEVICE : "unknown";
    String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "unknown";
    // For example, manufacturer "Mfr", model "M1" and device "d1" give App-Host "Mfr, M1 (d1)".
    String appHost = manufacturer + ", " + model + " (" + device + ")";
    String ua = "Acme/" + versionName + " (Android; " + model + "; " + device + ") android/" + versionCode;

    Map<String, String> headers = new HashMap<>();
    headers.put("Accept", "application/json");
    headers.put("Content-Type", "application/json");
    // The value "credentials: include" is sent as an ordinary HTTP header; HttpURLConnection
    // itself does nothing with it.
    headers.put("credentials", "include");
    headers.put("Platform", "M");
    headers.put("Platform-Name", platformName);
    headers.put("Platform-Version", platformVersion);
    headers.put("Platform-UUID", uuid);
    headers.put("App-Version", versionName);
    headers.put("App-Build", versionCode);
    headers.put("App-Host", appHost);
    headers.put("User-Agent", ua);
    return headers;
  }

  // ---------------------------------------------------------------------------
  // response body as text
  // ---------------------------------------------------------------------------

  private static String readResponse(HttpURLConnection connection) throws IOException {
    // For error statuses the body comes from the error stream, which is null on success, so the
    // input stream is used then.
    InputStream stream = connection.getErrorStream();
    if (stream == null) {
      stream = connection.getInputStream();
    }
    StringBuilder builder = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(
      new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      // readLine strips line breaks, so a multi-line body is joined into one line; this does not
      // matter for JSON parsing.
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
    }
    return builder.toString();
  }
}

// Stands in for the wallet API behind https://platform.acme.example/api: check_session, biometry_signin and
// the opaque-card URL, over TLS on 127.0.0.1 with a certificate that BouncyCastle makes at start. The run
// points the host name at 127.0.0.1 (jdk.net.hosts.file) and trusts the certificate (trustingSocketFactory).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public final class WalletApiServer implements AutoCloseable {
  public static final String HOST = "platform.acme.example";
  private static final String OPC_PATH = "/api/1/google_wallet/opc";
  public static final String OPC_URL = "https://" + HOST + OPC_PATH;
  private static final String COOKIE = "wallet_session";
  private static final SecureRandom RANDOM = new SecureRandom();
  private final Map<String, String> sids = new ConcurrentHashMap<>();
  private final Set<String> signedIn = ConcurrentHashMap.newKeySet();
  private final HttpsServer server;
  private final SSLContext client;

  public WalletApiServer(int port) throws Exception {
    KeyPair keys = rsaKeyPair();
    X509Certificate cert = certificate(keys, HOST);
    char[] password = "tls".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setKeyEntry("tls", keys.getPrivate(), password, new Certificate[] {cert});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(store);
    client = SSLContext.getInstance("TLS");
    client.init(null, tmf.getTrustManagers(), null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/", this::handle);
    server.start();
  }

  /** A client socket factory that trusts this server's certificate. */
  public SSLSocketFactory trustingSocketFactory() {
    return client.getSocketFactory();
  }

  public static KeyPair rsaKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  /** A self-signed certificate for the key pair, naming the host as subject and DNS name. */
  public static X509Certificate certificate(KeyPair keys, String host) throws Exception {
    X500Name name = new X500Name("CN=" + host);
    long now = System.currentTimeMillis();
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000L), name, keys.getPublic())
      .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, host)))
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String session = session(exchange);
      if (path.equals("/api/1/check_session")) {
        send(exchange, 200, signedIn.contains(session) ? new JSONObject().put("access", true)
          : new JSONObject().put("access", false).put("payload", new JSONObject().put("sid", sids.get(session))));
      } else if (path.equals("/api/1/biometry_signin")) {
        Signature verifier = Signature.getInstance("SHA512withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("key")))));
        verifier.update(sids.get(session).getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(body.getString("signature")))) {
          send(exchange, 401, new JSONObject().put("error", "signature does not match the session"));
          return;
        }
        signedIn.add(session);
        send(exchange, 200, new JSONObject().put("access", true));
      } else if (path.equals(OPC_PATH) && signedIn.contains(session)) {
        // The opaque card binds the card to the wallet's session, wallet and device.
        JSONObject card = new JSONObject().put("serverSessionId", body.getString("serverSessionId"))
          .put("walletId", body.optString("activeGooglePayWalletId", null))
          .put("deviceId", body.optString("activeDeviceId", null));
        // googleOPC is plain Base64 of the JSON above and holds no card details, whereas a real
        // opaque payment card is an encrypted payload meant for the card network.
        send(exchange, 200, new JSONObject()
          .put("googleOPC", Base64.getEncoder().encodeToString(card.toString().getBytes(StandardCharsets.UTF_8)))
          .put("opcToken", randomHex()));
      } else {
        send(exchange, path.equals(OPC_PATH) ? 401 : 404, new JSONObject().put("error", path));
      }
    } catch (Exception e) {
      send(exchange, 400, new JSONObject(Map.of("error", String.valueOf(e.getMessage()))));
    }
  }

  /** The caller's session from its cookie; a caller without a known one gets a new session and sid. */
  private String session(HttpExchange exchange) {
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    for (String part : cookie == null ? new String[0] : cookie.split(";")) {
      String[] pair = part.trim().split("=", 2);
      if (pair[0].equals(COOKIE) && pair.length == 2 && sids.containsKey(pair[1])) {
        return pair[1];
      }
    }
    String session = randomHex();
    sids.put(session, randomHex());
    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; Secure; HttpOnly");
    return session;
  }

  private static String randomHex() {
    return new BigInteger(128, RANDOM).toString(16);
  }

  private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}

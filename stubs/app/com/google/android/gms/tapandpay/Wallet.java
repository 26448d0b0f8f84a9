// Stands in for Google TapAndPay (not served): the device's wallet, kept in memory for each Application.
// It holds the tokens with their states, the active wallet id and the stable hardware id, and plays the
// wallet's screen that tokenize and pushTokenize start: closeScreen is the user finishing it.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tapandpay.issuer.GeneratePaymentCredentialsResponse;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.TokenizeRequest;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class Wallet {
  public static final String ACTION_TOKENIZE = "com.google.android.gms.tapandpay.action.TOKENIZE";
  public static final String ACTION_PUSH_TOKENIZE = "com.google.android.gms.tapandpay.action.PUSH_TOKENIZE";
  private static final int TOKEN_STATE_ACTIVE = 5;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Map<Context, Wallet> WALLETS = new WeakHashMap<>();

  final String stableHardwareId = randomId(16);
  final List<TokenInfo> tokens = new ArrayList<>();
  String activeWalletId;
  String selectedTokenId;
  private final Map<String, GeneratePaymentCredentialsResponse> opaqueCards = new HashMap<>();
  private Object screenRequest;
  private Future<GeneratePaymentCredentialsResponse> screenCredentials;

  public static synchronized Wallet of(Context context) {
    return WALLETS.computeIfAbsent(context.getApplicationContext(), key -> new Wallet());
  }

  static String randomId(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    StringBuilder hex = new StringBuilder();
    for (byte b : value) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  String walletId() {
    if (activeWalletId == null) {
      activeWalletId = randomId(12);
    }
    return activeWalletId;
  }

  TokenInfo find(String issuerTokenId) {
    for (TokenInfo token : tokens) {
      if (token.getIssuerTokenId().equals(issuerTokenId)) {
        return token;
      }
    }
    return null;
  }

  Intent openScreen(String action, Object request, Future<GeneratePaymentCredentialsResponse> credentials) {
    screenRequest = request;
    screenCredentials = credentials;
    return new Intent(action).setPackage("com.google.android.gms");
  }

  /** The opaque cards the wallet received for a token (from the request or from the issuer's generator). */
  public GeneratePaymentCredentialsResponse opaqueCards(String issuerTokenId) {
    return opaqueCards.get(issuerTokenId);
  }

  /**
   * The user finishes the wallet's screen. On RESULT_OK the card becomes an active token (a push
   * tokenization with a generator first awaits its opaque cards) and the result carries its issuer token
   * id; a cancelled screen or failed credentials give RESULT_CANCELED without data.
   */
  public ActivityResult closeScreen(int resultCode) {
    Object request = screenRequest;
    Future<GeneratePaymentCredentialsResponse> credentials = screenCredentials;
    screenRequest = null;
    screenCredentials = null;
    if (request == null || resultCode != Activity.RESULT_OK) {
      return new ActivityResult(Activity.RESULT_CANCELED, null);
    }
    TokenInfo token;
    GeneratePaymentCredentialsResponse cards = null;
    if (request instanceof TokenizeRequest) {
      TokenizeRequest tokenize = (TokenizeRequest) request;
      String id = tokenize.getIssuerTokenId() != null ? tokenize.getIssuerTokenId() : randomId(8);
      TokenInfo held = find(id);
      token = new TokenInfo(id, held == null ? null : held.getFpanLastFour(), tokenize.getCardNetwork(),
        tokenize.getTokenServiceProvider(), TOKEN_STATE_ACTIVE);
      tokens.remove(held);
    } else {
      PushTokenizeRequest push = (PushTokenizeRequest) request;
      try {
        cards = credentials != null ? credentials.get(30, TimeUnit.SECONDS)
          : new GeneratePaymentCredentialsResponse.Builder().setOpaquePaymentCard(push.getOpaquePaymentCard()).build();
      } catch (Exception e) {
        Log.w("TapAndPay", "no payment credentials from the issuer", e);
        return new ActivityResult(Activity.RESULT_CANCELED, null);
      }
      token = new TokenInfo(randomId(8), push.getLastDigits(), push.getNetwork(), push.getTokenServiceProvider(),
        TOKEN_STATE_ACTIVE);
    }
    walletId();
    tokens.add(token);
    if (cards != null) {
      opaqueCards.put(token.getIssuerTokenId(), cards);
    }
    if (selectedTokenId == null) {
      selectedTokenId = token.getIssuerTokenId();
    }
    return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("extra_issuer_token_id", token.getIssuerTokenId()));
  }
}

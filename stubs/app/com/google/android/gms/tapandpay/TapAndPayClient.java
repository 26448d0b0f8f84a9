// Stands in for Google TapAndPay (not served): the issuer API over the in-memory Wallet. Queries answer
// through Play services Tasks; tokenizations start the wallet's screen for a result.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.GeneratePaymentCredentialsRequest;
import com.google.android.gms.tapandpay.issuer.IsTokenizedRequest;
import com.google.android.gms.tapandpay.issuer.PaymentCredentialsGenerator;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.TokenStatus;
import com.google.android.gms.tapandpay.issuer.TokenizeRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class TapAndPayClient {
  private static final int TAP_AND_PAY_NO_ACTIVE_WALLET = 15002;
  private static final int TAP_AND_PAY_TOKEN_NOT_FOUND = 15003;
  private final Wallet wallet;

  TapAndPayClient(Wallet wallet) {
    this.wallet = wallet;
  }

  public void tokenize(Activity activity, TokenizeRequest request, int requestCode) {
    Intent screen = wallet.openScreen(Wallet.ACTION_TOKENIZE, request, null)
      .putExtra("issuerTokenId", request.getIssuerTokenId())
      .putExtra("tokenServiceProvider", request.getTokenServiceProvider())
      .putExtra("network", request.getCardNetwork())
      .putExtra("displayName", request.getCardDisplayName());
    activity.startActivityForResult(screen, requestCode);
  }

  public void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
    PaymentCredentialsGenerator generator = request.getPaymentCredentialsGenerator();
    Intent screen = wallet.openScreen(Wallet.ACTION_PUSH_TOKENIZE, request, generator == null ? null
        : generator.generate(new GeneratePaymentCredentialsRequest(
            Wallet.randomId(8), wallet.walletId(), wallet.stableHardwareId)))
      .putExtra("opaquePaymentCard", request.getOpaquePaymentCard())
      .putExtra("tokenServiceProvider", request.getTokenServiceProvider())
      .putExtra("network", request.getNetwork())
      .putExtra("displayName", request.getDisplayName())
      .putExtra("lastDigits", request.getLastDigits())
      .putExtra("userAddress", request.getUserAddress().toBundle());
    activity.startActivityForResult(screen, requestCode);
  }

  /**
   * Each Task this stub returns is already complete, built with Tasks.forResult or
   * Tasks.forException, unlike Play services, where the task completes later, once the wallet
   * service has answered.
   */
  public Task<Boolean> isTokenized(IsTokenizedRequest request) {
    for (TokenInfo token : wallet.tokens) {
      if (request.getIdentifier().equals(token.getFpanLastFour()) && request.getNetwork() == token.getNetwork()
          && request.getTokenServiceProvider() == token.getTokenServiceProvider()) {
        return Tasks.forResult(true);
      }
    }
    return Tasks.forResult(false);
  }

  public Task<TokenStatus> getTokenStatus(int tokenServiceProvider, String issuerTokenId) {
    TokenInfo token = wallet.find(issuerTokenId);
    if (token == null || token.getTokenServiceProvider() != tokenServiceProvider) {
      return Tasks.forException(new ApiException(new Status(TAP_AND_PAY_TOKEN_NOT_FOUND)));
    }
    return Tasks.forResult(new TokenStatus(token.getTokenState(), issuerTokenId.equals(wallet.selectedTokenId)));
  }

  public Task<String> getActiveWalletId() {
    if (wallet.activeWalletId == null) {
      return Tasks.forException(new ApiException(new Status(TAP_AND_PAY_NO_ACTIVE_WALLET)));
    }
    return Tasks.forResult(wallet.activeWalletId);
  }

  public Task<String> getStableHardwareId() {
    return Tasks.forResult(wallet.stableHardwareId);
  }

  public Task<List<TokenInfo>> listTokens() {
    return Tasks.forResult(new ArrayList<>(wallet.tokens));
  }
}

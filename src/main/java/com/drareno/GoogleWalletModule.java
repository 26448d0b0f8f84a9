/*
 * Bridges React Native to the Google Pay TapAndPay issuer API for adding cards to Google Wallet
 * and querying their tokens. tokenize, pushTokenize and pushTokenizeUapp launch wallet UI and
 * leave their promise in a shared field. The activity-result listener registered in the
 * constructor settles that promise, choosing the outcome by request code. The query methods settle
 * their own promises from Task completion listeners. Every @ReactMethod first needs a current
 * Activity and rejects E_NO_ACTIVITY without one, then gets a client through TapAndPay.getClient
 * into a shared field. pushTokenizeUapp gives the SDK a credentials generator that posts the SDK's
 * session, wallet and hardware ids to a caller-given URL on a new thread and returns the reply as
 * a Future.
 */
package com.drareno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.GeneratePaymentCredentialsRequest;
import com.google.android.gms.tapandpay.issuer.GeneratePaymentCredentialsResponse;
import com.google.android.gms.tapandpay.issuer.IsTokenizedRequest;
import com.google.android.gms.tapandpay.issuer.PaymentCredentialsGenerator;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.TokenStatus;
import com.google.android.gms.tapandpay.issuer.TokenizeRequest;
import com.google.android.gms.tapandpay.issuer.UserAddress;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class GoogleWalletModule extends ReactContextBaseJavaModule {
  private static final String TAG = "GoogleWalletModule";
  /**
   * Request codes passed when launching wallet UI and matched in onActivityResult; they must stay
   * distinct from each other and from other requests' codes, since the listener also receives
   * results it did not start.
   */
  private static final int REQUEST_CODE_TOKENIZE = 2;
  private static final int REQUEST_CODE_PUSH_TOKENIZE = 3;
  /**
   * Error codes given to promise.reject; JS sees them as the rejection's code.
   */
  private static final String E_ADDING_FAILED = "E_ADDING_FAILED";
  private static final String E_ADDING_CANCELLED = "E_ADDING_CANCELLED";
  private static final String E_NO_ACTIVITY = "E_NO_ACTIVITY";
  /**
   * Key names under which getConstants exports the matching values to JS.
   */
  private static final String TAP_AND_PAY_TOKEN_NOT_FOUND_NAME = "TAP_AND_PAY_TOKEN_NOT_FOUND";
  private static final String TAP_AND_PAY_NO_ACTIVE_WALLET_NAME = "TAP_AND_PAY_NO_ACTIVE_WALLET";
  private static final String RESULT_CANCELED_NAME = "RESULT_CANCELED";
  private static final String TOKEN_STATE_UNTOKENIZED_NAME = "TOKEN_STATE_UNTOKENIZED";
  private static final String TOKEN_STATE_PENDING_NAME = "TOKEN_STATE_PENDING";
  private static final String TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION_NAME = "TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION";
  private static final String TOKEN_STATE_SUSPENDED_NAME = "TOKEN_STATE_SUSPENDED";
  private static final String TOKEN_STATE_ACTIVE_NAME = "TOKEN_STATE_ACTIVE";
  private static final String TOKEN_STATE_FELICA_PENDING_PROVISIONING_NAME = "TOKEN_STATE_FELICA_PENDING_PROVISIONING";
  /**
   * Only RESULT_OK (-1) counts as push-tokenize success, and only when the result carries data;
   * 0 is RESULT_CANCELED, which the wallet may send with data too.
   */
  private static final int PUSH_TOKENIZE_SUCCESS_CODE = Activity.RESULT_OK;
  private static final String EXPORT_NAME = "GoogleWalletModule";
  /**
   * Holds the promise of the most recent call that opens wallet UI (tokenize, pushTokenize,
   * pushTokenizeUapp); onActivityResult settles it. Calls answered by a Task settle their own
   * promise.
   */
  private Promise mRequestPushProvisioningPromise = null;
  /**
   * Overwritten on each call from the activity current at that moment, so no call relies on a
   * client from an earlier one.
   */
  private TapAndPayClient tapAndPayClient;
  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      // A result arriving before any wallet UI call has stored a promise is ignored.
      if (mRequestPushProvisioningPromise == null){
        return;
      }

      // Push results treat cancellation as a failure: RESULT_OK with data resolves {tokenId, code:
      // "-1"}, while RESULT_CANCELED rejects E_ADDING_FAILED with message "0", unlike tokenize,
      // which rejects E_ADDING_CANCELLED.
      if (requestCode == REQUEST_CODE_PUSH_TOKENIZE) {
        if (resultCode == PUSH_TOKENIZE_SUCCESS_CODE && data != null){
          // getStringExtra gives null when the extra is absent, so tokenId can resolve as null
          // even on success.
          String tokenId = data.getStringExtra("extra_issuer_token_id");
          String code = String.valueOf(resultCode);
          WritableMap eventData = new WritableNativeMap();
          eventData.putString("tokenId", tokenId);
          eventData.putString("code", code);

          mRequestPushProvisioningPromise.resolve(eventData);
        } else {
          String code = String.valueOf(resultCode);

          mRequestPushProvisioningPromise.reject(E_ADDING_FAILED,  code);
        }

        return;
      }

      // Only tokenize's own result lands here; results of other modules' requests are not ours.
      if (requestCode != REQUEST_CODE_TOKENIZE) {
        return;
      }

      // Checked before the success test so JS can tell a user cancel (E_ADDING_CANCELLED, "0")
      // from a failure.
      if (resultCode == Activity.RESULT_CANCELED) {
        String code = String.valueOf(resultCode);

        mRequestPushProvisioningPromise.reject(E_ADDING_CANCELLED, code);
        return;
      }

      // RESULT_OK without a data Intent falls to the else branch and rejects E_ADDING_FAILED with
      // "-1"; any other result code is rejected the same way with its own number.
      if (resultCode == Activity.RESULT_OK && data != null) {
        String tokenId = data.getStringExtra("extra_issuer_token_id");
        String code = String.valueOf(resultCode);
        WritableMap eventData = new WritableNativeMap();
        eventData.putString("tokenId", tokenId);
        eventData.putString("code", code);

        mRequestPushProvisioningPromise.resolve(eventData);
      } else {
        String code = String.valueOf(resultCode);

        mRequestPushProvisioningPromise.reject(E_ADDING_FAILED, code);
      }
    }
  };

  public GoogleWalletModule(ReactApplicationContext context) {
    super(context);

    // Registered once per module instance; it stays attached for the module's life and sees every
    // activity result the React context dispatches.
    context.addActivityEventListener(mActivityEventListener);
  }

  @NonNull
  @Override
  public String getName() {
    return EXPORT_NAME;
  }


  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    // Exported as the number 0, while rejections carry result codes as strings such as "0", so JS
    // comparisons must convert one side.
    constants.put(RESULT_CANCELED_NAME, Activity.RESULT_CANCELED);
    // 15003 is the same status getTokenStatus matches before rejecting with
    // TAP_AND_PAY_TOKEN_NOT_FOUND.
    constants.put(TAP_AND_PAY_TOKEN_NOT_FOUND_NAME, 15003);
    constants.put(TAP_AND_PAY_NO_ACTIVE_WALLET_NAME, 15002);
    constants.put(TOKEN_STATE_UNTOKENIZED_NAME, 1);
    constants.put(TOKEN_STATE_PENDING_NAME, 2);
    constants.put(TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION_NAME, 3);
    constants.put(TOKEN_STATE_SUSPENDED_NAME, 4);
    constants.put(TOKEN_STATE_ACTIVE_NAME, 5);
    constants.put(TOKEN_STATE_FELICA_PENDING_PROVISIONING_NAME, 6);
    
    return constants;
  }

  @ReactMethod
  private void tokenize(ReadableMap commData, Promise promise) {
    final Activity activity = getCurrentActivity();

    if (activity != null) {
      // Stored before launching because the SDK call only opens the UI; the outcome comes later
      // through onActivityResult under REQUEST_CODE_TOKENIZE.
      mRequestPushProvisioningPromise = promise;

      try {
        tapAndPayClient = TapAndPay.getClient(activity);
        String tokenReferenceId = null;

        // tokenReferenceId is optional: an absent or null key passes a null issuer token id to the
        // builder.
        if (commData.hasKey("tokenReferenceId") && !commData.isNull("tokenReferenceId")) {
          tokenReferenceId = commData.getString("tokenReferenceId");
        }

        TokenizeRequest tokenizeRequest = new TokenizeRequest.Builder()
          .setIssuerTokenId(tokenReferenceId)
          .setTokenServiceProvider(commData.getInt("tokenProvider"))
          .setCardDisplayName(commData.getString("displayName"))
          .setCardNetwork(commData.getInt("cardNetwork"))
          .build();

        tapAndPayClient.tokenize(
          activity,
          tokenizeRequest,
          REQUEST_CODE_TOKENIZE
        );
      } catch (Exception e) {
        Log.e(TAG, "tokenize error: " + e.getMessage(), e);

        promise.reject(E_ADDING_FAILED,  "Failed to tokenize: " + e.getMessage());
      }
    } else {
      promise.reject(E_NO_ACTIVITY, "activity is null");
    }
  }

  @ReactMethod
  private void pushTokenize(String opaqueCard, ReadableMap userData, ReadableMap commData, Promise promise) {
    // The opaque card string is sent as its UTF-8 bytes, unchanged.
    byte[] opcBytes = opaqueCard.getBytes(StandardCharsets.UTF_8);
    final Activity activity = getCurrentActivity();

    if (activity != null) {
      // Shares the pending-promise field with tokenize, so a later wallet UI call replaces this
      // promise before its result arrives.
      mRequestPushProvisioningPromise = promise;

      try {
        tapAndPayClient = TapAndPay.getClient(activity);

        // userData keys map onto the address as given, except city, which becomes the locality.
        UserAddress userAddress = UserAddress.newBuilder()
          .setAddress1(userData.getString("address"))
          .setCountryCode(userData.getString("countryCode"))
          .setLocality(userData.getString("city"))
          .setName(userData.getString("name"))
          .setPhoneNumber(userData.getString("phoneNumber"))
          .setPostalCode(userData.getString("postalCode"))
          .build();

        PushTokenizeRequest pushTokenizeRequest = new PushTokenizeRequest.Builder()
          .setOpaquePaymentCard(opcBytes)
          .setNetwork(commData.getInt("cardNetwork"))
          .setTokenServiceProvider(commData.getInt("tokenProvider"))
          .setDisplayName(commData.getString("displayName"))
          .setLastDigits(commData.getString("lastDigits"))
          .setUserAddress(userAddress)
          .build();

        // The result comes back through onActivityResult under REQUEST_CODE_PUSH_TOKENIZE, with
        // the success and failure rules described there.
        tapAndPayClient.pushTokenize(activity, pushTokenizeRequest, REQUEST_CODE_PUSH_TOKENIZE);
      } catch (Exception e) {
        Log.e(TAG, "pushTokenize error: " + e.getMessage(), e);

        promise.reject(E_ADDING_FAILED,  "Failed to pushTokenize: " + e.getMessage());
      }
    } else {
      promise.reject(E_NO_ACTIVITY, "activity is null");
    }
  }

  @ReactMethod
  private void pushTokenizeUapp(String googleOpcUrl, ReadableMap userData, ReadableMap commData, Promise promise) {
    final Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject(E_NO_ACTIVITY, "activity is null");
      return;
    }

    mRequestPushProvisioningPromise = promise;
    tapAndPayClient = TapAndPay.getClient(activity);

    UserAddress userAddress = UserAddress.newBuilder()
      .setAddress1(userData.getString("address"))
      .setCountryCode(userData.getString("countryCode"))
      .setLocality(userData.getString("city"))
      .setName(userData.getString("name"))
      .setPhoneNumber(userData.getString("phoneNumber"))
      .setPostalCode(userData.getString("postalCode"))
      .build();

    // The SDK calls generate during the flow; the server session id, wallet id and stable hardware
    // id from its request are forwarded with googleOpcUrl to fetchGoogleOpc.
    PaymentCredentialsGenerator generator = new PaymentCredentialsGenerator() {
      @Override
      public Future<GeneratePaymentCredentialsResponse> generate(GeneratePaymentCredentialsRequest genRequest) {
        String serverSessionId = genRequest.getServerSessionId();
        String walletId = genRequest.getWalletId();
        String hardwareId = genRequest.getStableHardwareId();
        return fetchGoogleOpc(googleOpcUrl, serverSessionId, walletId, hardwareId);
      }

      @Override
      public boolean getGoogleOpaquePaymentCardSupported() { return true; }

      @Override
      public boolean getAuxiliaryOpaquePaymentCardSupported() { return false; }

      @Override
      public List<String> getSupportedTokenRequestorIds() {
        return Arrays.asList("androidpay");
      }
    };

    PushTokenizeRequest pushTokenizeRequest = new PushTokenizeRequest.Builder()
      .setNetwork(commData.getInt("cardNetwork"))
      .setTokenServiceProvider(commData.getInt("tokenProvider"))
      .setDisplayName(commData.getString("displayName"))
      .setLastDigits(commData.getString("lastDigits"))
      .setUserAddress(userAddress)
      .setPaymentCredentialsGenerator(generator)
      .build();

    try {
      tapAndPayClient.pushTokenize(activity, pushTokenizeRequest, REQUEST_CODE_PUSH_TOKENIZE);
    } catch (Exception e) {
      Log.e(TAG, "pushTokenizeUapp: failed to launch push tokenize UI", e);
      promise.reject("E_UAPP_FAILED", "Failed to initialize UAPP push tokenization: " + e.getMessage());
    }
  }

  /**
   * Called by the Wallet SDK during pushTokenizeUapp.
   * Fetches the OPC (opaque payment card) from our backend on a
   * background thread and hands it back to the SDK.
   */
  private Future<GeneratePaymentCredentialsResponse> fetchGoogleOpc(
      String url, String serverSessionId, String walletId, String stableHardwareId) {
    CompletableFuture<GeneratePaymentCredentialsResponse> future = new CompletableFuture<>();
    Context context = getReactApplicationContext();
    // Without a context the future fails at once and no thread is started.
    if (context == null) {
      future.completeExceptionally(new Exception("React context is null"));
      return future;
    }
    // The network work runs on a new thread, so the future is returned to the SDK right away and
    // completed later.
    new Thread(() -> {
      try {
        // Runs first on the same thread; an exception from it skips the POST and fails the future.
        GoogleWalletAuthUtils.ensureSession(context);
        JSONObject payload = new JSONObject();
        // serverSessionId is always sent; the wallet and device ids are added only when the SDK
        // supplied them.
        payload.put("serverSessionId", serverSessionId);
        if (walletId != null) {
          payload.put("activeGooglePayWalletId", walletId);
        }
        if (stableHardwareId != null) {
          payload.put("activeDeviceId", stableHardwareId);
        }
        JSONObject response = GoogleWalletApiClient.request(context, url, "POST", payload, null);
        // Each of googleOPC and opcToken is optional: a missing or JSON-null field yields null
        // bytes, otherwise its string's UTF-8 bytes. opcToken fills the opaque card and googleOPC
        // the Google opaque card.
        byte[] googleOpcBytes = response.has("googleOPC") && !response.isNull("googleOPC")
          ? response.getString("googleOPC").getBytes(StandardCharsets.UTF_8) : null;
        byte[] opcTokenBytes = response.has("opcToken") && !response.isNull("opcToken")
          ? response.getString("opcToken").getBytes(StandardCharsets.UTF_8) : null;
        GeneratePaymentCredentialsResponse sdkResponse = new GeneratePaymentCredentialsResponse.Builder()
          .setOpaquePaymentCard(opcTokenBytes)
          .setGoogleOpaquePaymentCard(googleOpcBytes)
          .build();
        future.complete(sdkResponse);
      } catch (Exception e) {
        Log.e(TAG, "fetchGoogleOpc: failed", e);
        // Any failure, including a JSON error or a failed request, completes the future
        // exceptionally, which the SDK receives from generate.
        future.completeExceptionally(e);
      }
    }).start();
    return future;
  }

  @ReactMethod
  private void isTokenized(ReadableMap commData, Promise promise) {
    final Activity activity = getCurrentActivity();

    if (activity != null) {
      tapAndPayClient = TapAndPay.getClient(activity);

      IsTokenizedRequest isTokenizedRequest = new IsTokenizedRequest.Builder().setIdentifier(commData.getString("lastDigits"))
        .setNetwork(commData.getInt("cardNetwork"))
        .setTokenServiceProvider(commData.getInt("tokenProvider"))
        .build();

      tapAndPayClient.isTokenized(isTokenizedRequest).addOnCompleteListener(
        new OnCompleteListener<Boolean>() {
          @Override
          public void onComplete(@NonNull Task<Boolean> task) {
            if (task.isSuccessful() && task.getResult()) {
              promise.resolve(true);
            } else {
              promise.resolve(false);
            }
          }
        });
    } else {
      promise.reject(E_NO_ACTIVITY, "activity is null");
    }
  }

  @ReactMethod
  private void getTokenStatus(ReadableMap commData, Promise promise) {
    final Activity activity = getCurrentActivity();

    if (activity != null) {
      tapAndPayClient = TapAndPay.getClient(activity);

      // Resolves {tokenStateInt, isSelected}. An ApiException with status 15003 rejects
      // TAP_AND_PAY_TOKEN_NOT_FOUND with "15003" as the message; any other failure E_ADDING_FAILED.
      tapAndPayClient.getTokenStatus(commData.getInt("tokenProvider"), commData.getString("tokenReferenceId")).addOnCompleteListener(
        new OnCompleteListener<TokenStatus>() {
          @Override
          public void onComplete(@NonNull Task<TokenStatus> task) {
            if (task.isSuccessful()) {
              // tokenStateInt can be matched against the TOKEN_STATE_* constants exported by
              // getConstants.
              int tokenState = task.getResult().getTokenState();
              boolean isSelected = task.getResult().isSelected();
              WritableMap tokenStatus = new WritableNativeMap();
              tokenStatus.putInt("tokenStateInt", tokenState);
              tokenStatus.putBoolean("isSelected", isSelected);

              promise.resolve(tokenStatus);
            } else {
              Exception error = task.getException();
              // 15003: TAP_AND_PAY_TOKEN_NOT_FOUND
              if (error instanceof ApiException && ((ApiException) error).getStatusCode() == 15003) {
                String message = String.valueOf(15003);

                promise.reject(TAP_AND_PAY_TOKEN_NOT_FOUND_NAME, message);
              } else {
                promise.reject(E_ADDING_FAILED, "getTokenStatus failed: " + error.getMessage());
              }
            }
          }
        });
    } else {
      promise.reject(E_NO_ACTIVITY, "activity is null");
    }
  }

  @ReactMethod
  private void getActiveWalletId(Promise promise) {
    final Activity activity = getCurrentActivity();

    if (activity != null) {
      tapAndPayClient = TapAndPay.getClient(activity);

      tapAndPayClient.getActiveWalletId().addOnCompleteListener(
        new OnCompleteListener<String>() {
          @Override
          public void onComplete(@NonNull Task<String> task) {
            if (task.isSuccessful()) {
              String walletId = task.getResult();

              promise.resolve(walletId);
            } else {
              Exception error = task.getException();

              promise.reject(TAP_AND_PAY_NO_ACTIVE_WALLET_NAME, "getActiveWalletId error: " + error.getMessage());
            }
          }
        });
    } else {
      promise.reject(E_NO_ACTIVITY, "activity is null");
    }
  }

  @ReactMethod
  private void getStableHardwareId(Promise promise) {
    final Activity activity = getCurrentActivity();

    if (activity != null) {
      tapAndPayClient = TapAndPay.getClient(activity);

      tapAndPayClient.getStableHardwareId().addOnCompleteListener(
        new OnCompleteListener<String>() {
          @Override
          public void onComplete(@NonNull Task<String> task) {
            if (task.isSuccessful()) {
              String hardwareId = task.getResult();

              promise.resolve(hardwareId);
            } else {
              Exception error = task.getException();

              promise.reject(E_ADDING_FAILED,"getStableHardwareId failed: " + error.getMessage());
            }
          }
        });
    } else {
      promise.reject(E_NO_ACTIVITY, "activity is null");
    }
  }

  @ReactMethod
  private void listTokens(Promise promise) {
    final Activity activity = getCurrentActivity();

    if (activity != null) {
      tapAndPayClient = TapAndPay.getClient(activity);

      // Each token becomes {lastDigits, tokenRef, tokenState}; an empty list resolves an empty
      // array. A failure rejects E_ADDING_FAILED with the error message.
      tapAndPayClient.listTokens().addOnCompleteListener(
        new OnCompleteListener<List<TokenInfo>>() {
          @Override
          public void onComplete(@NonNull Task<List<TokenInfo>> task) {
            if (task.isSuccessful()) {
              WritableArray readableArray  = new WritableNativeArray();

              for(TokenInfo item: task.getResult()){
                WritableMap tokenMap = new WritableNativeMap();

                tokenMap.putString("lastDigits", item.getFpanLastFour());
                tokenMap.putString("tokenRef", item.getIssuerTokenId());
                // tokenState is passed as the raw int from TokenInfo, with no mapping to a name.
                tokenMap.putInt("tokenState", item.getTokenState());

                readableArray.pushMap(tokenMap);
              }

              promise.resolve(readableArray);
            } else {
              Exception error = task.getException();

              promise.reject(E_ADDING_FAILED, "listTokens failed: " + error.getMessage());
            }
          }
        });
    } else {
      promise.reject(E_NO_ACTIVITY, "activity is null");
    }
  }
}

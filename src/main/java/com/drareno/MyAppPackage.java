/*
 * Hands React Native this app's native code: two badge view managers and seven native modules,
 * built each time React asks the package for them. Each list holds one instance per class, so
 * GoogleWalletModule's constructor, and its activity-result listener registration, runs once for
 * each call to createNativeModules.
 */
package com.drareno;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.drareno.nativebiometrics.NativeBiometricsModule;

import java.util.ArrayList;
import java.util.List;

public class MyAppPackage implements ReactPackage {

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    List<ViewManager> viewManagers = new ArrayList<>();
    viewManagers.add(new GooglePayImageManager());
    viewManagers.add(new GoogleWalletImageManager());
    return viewManagers;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new GooglePayModule(reactContext));
    modules.add(new GoogleWalletModule(reactContext));
    // Obtained through getInstance rather than a constructor, unlike the other modules.
    modules.add(MarketingCloudNotificationsModule.getInstance(reactContext));
    modules.add(new FileViewer(reactContext));
    modules.add(new MarketingCloudPreferencesModule(reactContext));
    modules.add(new TokenActivationModule(reactContext));
    modules.add(new NativeBiometricsModule(reactContext));

    return modules;
  }

}

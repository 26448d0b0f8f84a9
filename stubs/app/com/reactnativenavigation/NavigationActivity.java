// Stand-in for react-native-navigation's NavigationActivity (not loadable on a JVM): written from the app's calls only.
package com.reactnativenavigation;

import android.content.Intent;
import androidx.fragment.app.FragmentActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;

/** The activity hosting the React screens: hands its results and new intents to the React context. */
public class NavigationActivity extends FragmentActivity {
  private ReactApplicationContext reactContext() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reactContext().onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    reactContext().onNewIntent(intent);
  }
}

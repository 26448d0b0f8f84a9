// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** An ActivityEventListener that ignores what it is not overridden for. */
public class BaseActivityEventListener implements ActivityEventListener {
  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

  @Override
  public void onNewIntent(Intent intent) {}
}

// Stand-in for React Native (not loadable on a JVM): written from the app's calls only.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** Receives the host activity's results and new intents. */
public interface ActivityEventListener {
  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);
}

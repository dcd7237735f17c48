// Stand-in for React Native's ReactActivity (React Native can't run here): it hands the activity's
// lifecycle to the delegate from createReactActivityDelegate(), which starts the app's ReactHost.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Only four lifecycle calls reach the delegate, unlike React Native's.
 */
public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate mDelegate;

  protected ReactActivity() {
    mDelegate = createReactActivityDelegate();
  }

  /** The name of the component that the JS side registers; the host runs it. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  protected void onPause() {
    mDelegate.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    mDelegate.onDestroy();
    super.onDestroy();
  }
}

package com.taldavia.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric as a launcher would: MainActivity from the manifest, which brings
 * up MainApplication and the React Native host. Not a test; see README.md for the command.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
  @Test
  fun launch() {
    // Sends log output to stdout, so the host's "Running" line and JS events show in the console.
    ShadowLog.stream = System.out
    Robolectric.buildActivity(MainActivity::class.java).setup()
  }
}

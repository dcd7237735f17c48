/*
 * Launches MainActivity and checks that the host registered the four native modules under their
 * names, set the window right to left, and logged the KelaketFilm component that it runs.
 */
package com.taldavia.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test
  fun launchRegistersTheFourModulesAndRunsTheComponentRightToLeft() {
    val activity = AppHarness.launch().get()

    for (name in listOf("AppAudio", "AppBrightness", "NativeDownloadModule", "TapsellVast")) {
      assertEquals(name, AppHarness.module<com.facebook.react.bridge.NativeModule>(name).getName())
    }
    assertEquals(View.LAYOUT_DIRECTION_RTL, activity.window.decorView.layoutDirection)
    // ReactHost.start logs this line under the ReactNative tag.
    assertTrue(ShadowLog.getLogsForTag("ReactNative").any { it.msg.startsWith("Running \"KelaketFilm\"") })
  }
}

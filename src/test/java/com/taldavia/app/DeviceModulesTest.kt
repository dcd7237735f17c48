/*
 * Calls the audio, brightness and VAST-tag native modules as JS would, then checks their promise
 * results and the events JS hears. Each test launches MainActivity afresh and fetches the modules
 * by their registered names. It changes device state through AudioManager or Settings.System and
 * reads events back from the ReactNativeJS log. The listener tests pass looper time with idleFor
 * so that polls fall due.
 */
package com.taldavia.app

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
  private val app get() = AppHarness.app
  private val audioManager get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val controller = AppHarness.launch()

  private fun music() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

  private fun setSystemBrightness(raw: Int) = Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, raw)

  /**
   * Gives the resolved value, or the rejection code when no non-null value was resolved.
   * idleFor(0) first runs the work that the module posted to the main looper.
   */
  private fun resolved(call: (RecordingPromise) -> Unit): Any? {
    val promise = RecordingPromise()
    call(promise)
    AppHarness.idleFor(0)
    return promise.value ?: promise.code
  }

  @Test
  fun audioVolumeIsReadAndSetAsAFractionAndJsHearsTheChange() {
    val audio = AppHarness.module<AppAudioModule>("AppAudio")
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
    // The music stream spans 0 to 15 here, so index 6 reads as 0.4.
    assertEquals(0.4, resolved(audio::getVolume))

    audio.setVolume(0.5)
    // 0.5 × 15 = 7.5 gives index 7, and the event reports 7 / 15, not the 0.5 asked for.
    assertEquals(7, music())
    assertEquals("{value=0.4666666666666667}", AppHarness.jsEvents("AppAudioVolumeChanged").last())

    audio.setVolume(0.5)
    assertEquals(2, AppHarness.jsEvents("AppAudioVolumeChanged").size)
  }

  @Test
  fun audioVolumeIsClampedToTheStreamRange() {
    val audio = AppHarness.module<AppAudioModule>("AppAudio")
    // NaN and −3.0 land on 0, and 1.7 lands on the maximum, 15.
    audio.setVolume(Double.NaN)
    assertEquals(0, music())
    audio.setVolume(1.7)
    assertEquals(15, music())
    audio.setVolume(-3.0)
    assertEquals(0, music())
  }

  @Test
  fun volumeListenerEmitsAtOnceThenOnChangesUntilStopped() {
    val audio = AppHarness.module<AppAudioModule>("AppAudio")
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
    audio.startVolumeListener()
    assertEquals(listOf("{value=0.2}"), AppHarness.jsEvents("AppAudioVolumeChanged"))

    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
    // Starting emitted 3 / 15 = 0.2 at once; 350 ms then lets the poll see index 9 and emit 9 / 15
    // = 0.6.
    AppHarness.idleFor(350)
    assertEquals("{value=0.6}", AppHarness.jsEvents("AppAudioVolumeChanged").last())

    audio.stopVolumeListener()
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0)
    AppHarness.idleFor(1000)
    assertEquals(2, AppHarness.jsEvents("AppAudioVolumeChanged").size)
  }

  @Test
  fun brightnessOverrideIsClampedReadResetAndReappliedOnResume() {
    val brightness = AppHarness.module<AppBrightnessModule>("AppBrightness")
    val window = controller.get().window
    brightness.setBrightness(0.25)
    assertEquals(0.25, resolved(brightness::getBrightness))

    // Changes the window's brightness directly; the resume must put back the 0.25 that the module
    // holds.
    val attributes = window.attributes.apply { screenBrightness = 0.9f }
    window.attributes = attributes
    controller.pause().resume()
    AppHarness.idleFor(0)
    assertEquals(0.25f, window.attributes.screenBrightness)

    // 1.4 clamps to 1.0 and NaN to 0.0; after a reset the window reports −1.0, meaning no
    // override.
    brightness.setBrightness(1.4)
    assertEquals(1.0, resolved(brightness::getBrightness))
    brightness.setBrightness(Double.NaN)
    assertEquals(0.0, resolved(brightness::getBrightness))
    brightness.resetBrightness()
    assertEquals(-1.0, resolved(brightness::getBrightness))
  }

  @Test
  fun brightnessWithoutAnActivityIsThePendingValueElseMinusOne() {
    val brightness = AppHarness.module<AppBrightnessModule>("AppBrightness")
    // With no activity, the set value is only kept and reported back until a reset.
    controller.pause().stop().destroy()
    brightness.setBrightness(0.5)
    assertEquals(0.5, resolved(brightness::getBrightness))
    brightness.resetBrightness()
    assertEquals(-1.0, resolved(brightness::getBrightness))
  }

  @Test
  fun systemBrightnessIsRawOver255OrMinusOneWhenUnreadable() {
    val brightness = AppHarness.module<AppBrightnessModule>("AppBrightness")
    setSystemBrightness(51)
    // 51 / 255 = 0.2. A raw 300 lies above 255 and gives −1 as an Int, which assertEquals tells
    // apart from −1.0.
    assertEquals(0.2, resolved(brightness::getSystemBrightness))
    setSystemBrightness(300)
    assertEquals(-1, resolved(brightness::getSystemBrightness))
  }

  @Test
  fun brightnessListenerEmitsAtOnceThenOnMovesUntilStopped() {
    val brightness = AppHarness.module<AppBrightnessModule>("AppBrightness")
    setSystemBrightness(51)
    brightness.startBrightnessListener()
    assertEquals(listOf("{value=0.2}"), AppHarness.jsEvents("AppBrightnessChanged"))

    setSystemBrightness(102)
    AppHarness.idleFor(450)
    assertEquals("{value=0.4}", AppHarness.jsEvents("AppBrightnessChanged").last())

    brightness.stopBrightnessListener()
    setSystemBrightness(204)
    AppHarness.idleFor(1000)
    assertEquals(2, AppHarness.jsEvents("AppBrightnessChanged").size)
  }

  @Test
  fun listenersStoppedFromTheModuleThreadDuringAPollStayStopped() {
    val audio = AppHarness.module<AppAudioModule>("AppAudio")
    val brightness = AppHarness.module<AppBrightnessModule>("AppBrightness")
    setSystemBrightness(51)
    audio.startVolumeListener()
    brightness.startBrightnessListener()
    // Set as the brightness poll falls due, so that the poll sees it before the settings observer.
    Handler(Looper.getMainLooper()).postDelayed({ setSystemBrightness(102) }, 450)
    AppHarness.idleFor(0)

    // The hook runs inside the emit of the audio poll, on the main thread, and blocks that thread
    // while a second thread stops the listener. The rest of the test checks that the poll under
    // way schedules no further poll.
    AppHarness.onNextJsEvent("AppAudioVolumeChanged") { thread { audio.stopVolumeListener() }.join() }
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
    AppHarness.idleFor(350)
    AppHarness.onNextJsEvent("AppBrightnessChanged") { thread { brightness.stopBrightnessListener() }.join() }
    // This brings the looper to 450 ms, when the posted brightness change and the brightness poll
    // both fall due.
    AppHarness.idleFor(100)

    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0)
    setSystemBrightness(204)
    AppHarness.idleFor(1000)
    assertEquals(2, AppHarness.jsEvents("AppAudioVolumeChanged").size)
    assertEquals(2, AppHarness.jsEvents("AppBrightnessChanged").size)
  }

  @Test
  fun vastTagCarriesTheTrimmedZoneAndABlankZoneIsRejected() {
    val tapsell = AppHarness.module<TapsellVastModule>("TapsellVast")
    // The zone is trimmed into the tag; blank and null zones are rejected with INVALID_ZONE_ID,
    // which resolved hands back.
    val tag = resolved { tapsell.getVastTag(" zone-7 ", it) } as String
    assertTrue(tag, tag.startsWith("http://localhost/") && tag.endsWith("zone_id=zone-7"))
    assertEquals("INVALID_ZONE_ID", resolved { tapsell.getVastTag("  ", it) })
    assertEquals("INVALID_ZONE_ID", resolved { tapsell.getVastTag(null, it) })
  }
}

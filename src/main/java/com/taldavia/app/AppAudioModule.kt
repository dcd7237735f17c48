/*
 * Exposes the music stream volume to JavaScript as a fraction from 0 to 1. Reads and writes go
 * through AudioManager, and changes are pushed as AppAudioVolumeChanged events. Two sources detect
 * changes: a settings ContentObserver and a 350 ms main-thread polling loop. Both feed
 * emitVolumeChanged, which compares against lastVolume so that one change yields one event. Events
 * flow only after startVolumeListener, and stopVolumeListener or invalidate tears both sources
 * down together.
 */
package com.taldavia.app

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlin.math.max

class AppAudioModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val audioManager: AudioManager =
    reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val mainHandler = Handler(Looper.getMainLooper())
  private var volumeObserver: ContentObserver? = null
  @Volatile private var volumePollingRunnable: Runnable? = null
  /**
   * Seeded at construction so the first unforced emit compares against a real reading;
   * startVolumeListener re-reads it.
   */
  private var lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

  override fun getName(): String = "AppAudio"

  override fun invalidate() {
    stopVolumeListener()
    super.invalidate()
  }

  @ReactMethod
  fun getVolume(promise: Promise) {
    try {
      // Clamped to at least 1 so the division never divides by zero. Example: volume 7 of max 15
      // resolves 7 / 15 ≈ 0.467. Any exception resolves 0.0 rather than rejecting.
      val max = max(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 1)
      val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
      promise.resolve(volume.toDouble() / max.toDouble())
    } catch (e: Exception) {
      promise.resolve(0.0)
    }
  }

  @ReactMethod
  fun setVolume(value: Double) {
    // On devices with fixed volume the call returns silently and emits nothing.
    if (audioManager.isVolumeFixed) return

    val max = max(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 1)
    val normalizedValue =
      when {
        value.isNaN() -> 0.0
        value < 0.0 -> 0.0
        value > 1.0 -> 1.0
        else -> value
      }

    // Truncates toward zero, so 0.5 with max 15 gives 7.5 → step 7; coerceIn keeps the step within
    // 0..max.
    val mapped = (normalizedValue * max.toDouble()).toInt().coerceIn(0, max)
    try {
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mapped, 0)
      // Forced so JavaScript receives an event even when the mapped step equals the current
      // volume. If setStreamVolume throws one of the two caught exceptions, this line is skipped
      // and no event is sent.
      emitVolumeChanged(force = true)
    } catch (e: SecurityException) {
      // Volume change rejected; ignored.
    } catch (e: IllegalArgumentException) {
      // Volume change rejected; ignored.
    }
  }

  @ReactMethod
  fun startVolumeListener() {
    // Only one observer is registered at a time; repeat calls do nothing, including the forced
    // initial emit.
    if (volumeObserver != null) return

    // Callbacks are delivered on mainHandler, the same looper as the polling loop, so observer and
    // polling checks never run at the same time.
    volumeObserver =
      object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
          emitVolumeChanged()
        }

        @Suppress("DEPRECATION")
        override fun onChange(selfChange: Boolean, uri: Uri?) {
          emitVolumeChanged()
        }
      }

    // notifyForDescendants is true, so any change under Settings.System triggers a check;
    // emitVolumeChanged drops the ones that did not alter the volume.
    reactApplicationContext.contentResolver.registerContentObserver(
      Settings.System.CONTENT_URI,
      true,
      volumeObserver!!
    )

    // Re-read, then forced, so JavaScript gets the current value at once even if it matches the
    // last emitted one.
    lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    emitVolumeChanged(force = true)
    startVolumePolling()
  }

  @ReactMethod
  fun stopVolumeListener() {
    if (volumeObserver == null) return

    // Polling is stopped first; the observer is unregistered and cleared last so the null guard
    // lets a later start register afresh.
    stopVolumePolling()
    reactApplicationContext.contentResolver.unregisterContentObserver(volumeObserver!!)
    volumeObserver = null
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // No-op; events are emitted through RCTDeviceEventEmitter.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // No-op; events are emitted through RCTDeviceEventEmitter.
  }

  /**
   * Default calls report only when the raw step differs from lastVolume; force skips that
   * comparison.
   */
  private fun emitVolumeChanged(force: Boolean = false) {
    val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    if (!force && volume == lastVolume) return
    // Updated before the active-instance check, so a change seen while no JavaScript instance is
    // active is not re-emitted later unless forced.
    lastVolume = volume

    val max = max(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 1).toDouble()
    val value = volume.toDouble() / max

    if (!reactApplicationContext.hasActiveCatalystInstance()) return

    val params = Arguments.createMap()
    params.putDouble("value", value)

    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("AppAudioVolumeChanged", params)
  }

  private fun startVolumePolling() {
    if (volumePollingRunnable != null) return

    volumePollingRunnable =
      object : Runnable {
        // Reschedules itself every 350 ms until stopVolumePolling clears it; a run that was
        // already posted then ends at once.
        override fun run() {
          if (volumePollingRunnable !== this) return
          emitVolumeChanged()
          mainHandler.postDelayed(this, 350)
        }
      }

    // The first poll runs on the next main-loop pass rather than after a delay.
    mainHandler.post(volumePollingRunnable!!)
  }

  private fun stopVolumePolling() {
    if (volumePollingRunnable == null) return

    mainHandler.removeCallbacks(volumePollingRunnable!!)
    volumePollingRunnable = null
  }
}

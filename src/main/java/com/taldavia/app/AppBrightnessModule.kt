/*
 * Lets JavaScript override the current activity's window brightness and read the device's system
 * brightness, both as 0 to 1 fractions. The override is kept in pendingScreenBrightness and
 * applied on the UI thread. onHostResume applies it again, which is why init registers the module
 * as a lifecycle listener and invalidate removes it. System brightness is read from
 * Settings.System and pushed as AppBrightnessChanged events by a ContentObserver and a 450 ms
 * polling loop. Both sources feed emitSystemBrightness and its last-value comparison. Setting the
 * window override never writes the system setting.
 */
package com.taldavia.app

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlin.math.abs

class AppBrightnessModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  LifecycleEventListener {
  private val mainHandler = Handler(Looper.getMainLooper())
  private var brightnessObserver: ContentObserver? = null
  @Volatile private var brightnessPollingRunnable: Runnable? = null
  /**
   * Null until the first successful read, so the first emit is never filtered.
   */
  private var lastSystemBrightness: Double? = null
  /**
   * The last requested override, kept even when no activity exists so it can be applied on resume;
   * null means no override.
   */
  private var pendingScreenBrightness: Float? = null

  init {
    reactApplicationContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = "AppBrightness"

  override fun invalidate() {
    stopBrightnessListener()
    reactApplicationContext.removeLifecycleEventListener(this)
    super.invalidate()
  }

  @ReactMethod
  fun setBrightness(value: Double) {
    // Stored before applying, so with no activity attached the value still takes effect at the
    // next onHostResume and is reported by getBrightness.
    pendingScreenBrightness = clampBrightness(value)
    applyScreenBrightnessOverride(pendingScreenBrightness)
  }

  @ReactMethod
  fun resetBrightness() {
    // Clearing it stops onHostResume from reapplying the old level.
    pendingScreenBrightness = null
    applyScreenBrightnessOverride(null)
  }

  @ReactMethod
  fun getBrightness(promise: Promise) {
    // Without an activity, resolves the pending override, or -1.0 when none is set. With one,
    // reads the window's screenBrightness on the UI thread; that value is the negative
    // BRIGHTNESS_OVERRIDE_NONE when no override applies.
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      val fallback = pendingScreenBrightness
      if (fallback != null) {
        promise.resolve(fallback.toDouble())
        return
      }

      promise.resolve(-1.0)
      return
    }

    UiThreadUtil.runOnUiThread {
      val layoutParams = activity.window?.attributes
      val brightness = layoutParams?.screenBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
      promise.resolve(brightness.toDouble())
    }
  }

  @ReactMethod
  fun getSystemBrightness(promise: Promise) {
    val systemBrightness = readSystemBrightness()
    if (systemBrightness == null) {
      // An unreadable or out-of-range setting resolves -1; otherwise the 0..1 fraction from
      // readSystemBrightness.
      promise.resolve(-1)
      return
    }

    promise.resolve(systemBrightness)
  }

  @ReactMethod
  fun startBrightnessListener() {
    if (brightnessObserver != null) return

    brightnessObserver =
      object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
          emitSystemBrightness()
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
          emitSystemBrightness()
        }
      }

    val resolver = reactApplicationContext.contentResolver
    // One observer is registered three times: once for all of Settings.System with descendants and
    // once for each brightness key. A single change may therefore reach onChange more than once,
    // and the tolerance check in emitSystemBrightness drops the repeats.
    resolver.registerContentObserver(Settings.System.CONTENT_URI, true, brightnessObserver!!)
    resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, brightnessObserver!!)
    resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, brightnessObserver!!)
    // Forced so JavaScript gets the current level immediately.
    emitSystemBrightness(force = true)
    startBrightnessPolling()
  }

  @ReactMethod
  fun stopBrightnessListener() {
    if (brightnessObserver == null) return

    stopBrightnessPolling()
    reactApplicationContext.contentResolver.unregisterContentObserver(brightnessObserver!!)
    brightnessObserver = null
  }

  override fun onHostResume() {
    // Applies the stored override again on resume, or clears it when null, on whichever activity
    // is current.
    applyScreenBrightnessOverride(pendingScreenBrightness)
  }

  override fun onHostPause() {
    // No-op.
  }

  override fun onHostDestroy() {
    // No-op.
  }

  private fun applyScreenBrightnessOverride(brightness: Float?) {
    val activity = reactApplicationContext.currentActivity ?: return

    UiThreadUtil.runOnUiThread {
      // The modified attributes are assigned back to window.attributes so the window picks up the
      // new brightness.
      val window = activity.window ?: return@runOnUiThread
      val layoutParams = window.attributes
      layoutParams.screenBrightness =
        brightness
          ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
      window.attributes = layoutParams
    }
  }

  private fun clampBrightness(value: Double): Float =
    when {
      value.isNaN() -> 0f
      value < 0.0 -> 0f
      value > 1.0 -> 1f
      else -> value.toFloat()
    }

  private fun emitSystemBrightness(force: Boolean = false) {
    // An unreadable value emits nothing and leaves lastSystemBrightness unchanged.
    val brightness = readSystemBrightness() ?: return
    // The 0.001 tolerance is below one raw step (1 / 255 ≈ 0.0039), so any real change passes
    // while identical readings are dropped.
    if (!force && lastSystemBrightness != null && abs(lastSystemBrightness!! - brightness) < 0.001) {
      return
    }

    // Recorded before the active-instance check, so a change seen without a running JavaScript
    // instance is not sent later unless forced.
    lastSystemBrightness = brightness
    if (!reactApplicationContext.hasActiveCatalystInstance()) return

    val params = Arguments.createMap()
    params.putDouble("value", brightness)

    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("AppBrightnessChanged", params)
  }

  private fun readSystemBrightness(): Double? {
    val rawValue =
      try {
        Settings.System.getInt(reactApplicationContext.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
      } catch (e: Exception) {
        -1
      }

    // Exceptions become -1; anything outside 0..255 yields null. Example: raw 128 → 128 / 255 ≈
    // 0.502.
    return if (rawValue < 0 || rawValue >= 256) null else rawValue.toDouble() / 255.0
  }

  private fun startBrightnessPolling() {
    if (brightnessPollingRunnable != null) return

    brightnessPollingRunnable =
      object : Runnable {
        override fun run() {
          // A run that was already posted when stopBrightnessPolling cleared it ends at once.
          if (brightnessPollingRunnable !== this) return
          emitSystemBrightness()
          // Reschedules itself every 450 ms until stopBrightnessPolling clears it.
          mainHandler.postDelayed(this, 450)
        }
      }

    // The first poll runs on the next main-loop pass.
    mainHandler.post(brightnessPollingRunnable!!)
  }

  private fun stopBrightnessPolling() {
    if (brightnessPollingRunnable == null) return

    mainHandler.removeCallbacks(brightnessPollingRunnable!!)
    brightnessPollingRunnable = null
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // No-op; events are emitted through RCTDeviceEventEmitter.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // No-op; events are emitted through RCTDeviceEventEmitter.
  }
}

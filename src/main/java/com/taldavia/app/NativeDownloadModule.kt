/*
 * Connects JavaScript to a native download system. Each command method passes an action to
 * NativeDownloadService.startDownloadAction and resolves true once that call returns without
 * throwing; any throwable rejects with a code for that command. Task state is read back from
 * DownloadManager snapshots. Progress arrives through the DownloadListener callback and is
 * re-emitted to JavaScript as "NativeDownloadEvent". The module subscribes to DownloadManager when
 * it is built and unsubscribes in invalidate.
 */
package com.taldavia.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class NativeDownloadModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), DownloadManager.DownloadListener {

  /**
   * init runs before addListener, so the manager is set up before this module subscribes; every
   * module instance adds its own listener until invalidate removes it.
   */
  init {
    DownloadManager.init(reactContext)
    DownloadManager.addListener(this)
  }

  override fun getName(): String = "NativeDownloadModule"

  @ReactMethod
  fun ensureRunning(promise: Promise) {
    try {
      // Only the action is passed here, with no task id or other arguments.
      NativeDownloadService.startDownloadAction(reactContext, NativeDownloadService.ACTION_SYNC)
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("ENSURE_RUNNING_FAILED", t)
    }
  }

  @ReactMethod
  fun startTask(
    id: String,
    url: String,
    destination: String,
    title: String,
    promise: Promise
  ) {
    try {
      NativeDownloadService.startDownloadAction(
        reactContext,
        NativeDownloadService.ACTION_START,
        id,
        url,
        destination,
        title
      )
      // The promise resolves once the action is dispatched, before the download itself makes any
      // progress.
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("START_FAILED", t)
    }
  }

  @ReactMethod
  fun pauseTask(id: String, promise: Promise) {
    try {
      NativeDownloadService.startDownloadAction(
        reactContext,
        NativeDownloadService.ACTION_PAUSE,
        id
      )
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("PAUSE_FAILED", t)
    }
  }

  @ReactMethod
  fun resumeTask(id: String, promise: Promise) {
    try {
      NativeDownloadService.startDownloadAction(
        reactContext,
        NativeDownloadService.ACTION_RESUME,
        id
      )
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("RESUME_FAILED", t)
    }
  }

  @ReactMethod
  fun stopTask(id: String, removeData: Boolean, promise: Promise) {
    try {
      // removeData is passed by the parameter name remove; the other optional arguments keep their
      // defaults.
      NativeDownloadService.startDownloadAction(
        reactContext,
        NativeDownloadService.ACTION_STOP,
        id,
        remove = removeData
      )
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("STOP_FAILED", t)
    }
  }

  @ReactMethod
  fun getTasks(promise: Promise) {
    try {
      // Long fields are sent as doubles because bridge maps have no 64-bit integer type; values
      // stay exact up to 2^53.
      val arr: WritableArray = Arguments.createArray()
      for (snapshot in DownloadManager.getTasks()) {
        val map: WritableMap = Arguments.createMap().apply {
          putString("id", snapshot.id)
          putString("url", snapshot.url)
          putString("destination", snapshot.destination)
          putString("title", snapshot.title)
          putString("status", snapshot.status)
          putDouble("bytesDownloaded", snapshot.bytesDownloaded.toDouble())
          putDouble("bytesTotal", snapshot.bytesTotal.toDouble())
          putDouble("speedBytesPerSec", snapshot.speedBytesPerSec)
          putDouble("updatedAt", snapshot.updatedAt.toDouble())
        }
        arr.pushMap(map)
      }
      promise.resolve(arr)
    } catch (t: Throwable) {
      promise.reject("GET_TASKS_FAILED", t)
    }
  }

  /**
   * React Native's NativeEventEmitter calls addListener and removeListeners on the module, so both
   * must exist even though they do nothing.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Event emitter bookkeeping; nothing to do here.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Event emitter bookkeeping; nothing to do here.
  }

  override fun onEvent(
    type: String,
    task: DownloadManager.TaskSnapshot,
    location: String?,
    error: String?,
    errorCode: String?
  ) {
    // With no active JavaScript instance, the event is dropped, not queued.
    if (!reactContext.hasActiveCatalystInstance()) return
    val data: WritableMap = Arguments.createMap().apply {
      putString("type", type)
      putString("id", task.id)
      putString("url", task.url)
      putString("destination", task.destination)
      putString("title", task.title)
      putString("status", task.status)
      putDouble("bytesDownloaded", task.bytesDownloaded.toDouble())
      putDouble("bytesTotal", task.bytesTotal.toDouble())
      putDouble("speedBytesPerSec", task.speedBytesPerSec)
      putDouble("updatedAt", task.updatedAt.toDouble())
      // Optional fields are left out of the map instead of being sent as null.
      if (location != null) putString("location", location)
      if (error != null) putString("error", error)
      if (errorCode != null) putString("errorCode", errorCode)
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("NativeDownloadEvent", data)
  }

  override fun invalidate() {
    // The listener is removed before super.invalidate so that DownloadManager stops calling into a
    // context being torn down.
    DownloadManager.removeListener(this)
    super.invalidate()
  }
}

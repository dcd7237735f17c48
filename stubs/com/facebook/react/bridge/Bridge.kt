// Stand-in for React Native's com.facebook.react.bridge (React Native can't run here). Maps and
// arrays for JS are plain Java collections, and an event emitted to JS is logged under the tag
// ReactNativeJS.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.concurrent.CopyOnWriteArraySet

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}

interface WritableMap {
  fun putString(key: String, value: String?)

  fun putDouble(key: String, value: Double)
}

interface WritableArray {
  fun pushMap(map: WritableMap?)
}

class JavaOnlyMap : LinkedHashMap<String, Any?>(), WritableMap {
  override fun putString(key: String, value: String?) {
    put(key, value)
  }

  override fun putDouble(key: String, value: Double) {
    put(key, value)
  }
}

class JavaOnlyArray : ArrayList<Any?>(), WritableArray {
  override fun pushMap(map: WritableMap?) {
    add(map)
  }
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val nativeModules = LinkedHashMap<String, NativeModule>()
  private val lifecycleEventListeners = CopyOnWriteArraySet<LifecycleEventListener>()
  private var active = false

  private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      Log.i("ReactNativeJS", "$eventName $data")
    }
  }

  /** The activity that the host resumed last, until it is destroyed. */
  var currentActivity: Activity? = null
    private set

  val nativeModuleNames: Set<String>
    get() = nativeModules.keys

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  /**
   * Stays true once modules are registered, even after onHostDestroy, in this stub; React Native
   * reports false once its instance is torn down.
   */
  fun hasActiveCatalystInstance(): Boolean = active

  /**
   * Returns the logging emitter cast to the requested type, so in this stub any interface other
   * than RCTDeviceEventEmitter fails the cast. React Native instead hands back a proxy for the
   * requested JS module.
   */
  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners.add(listener)
  }

  fun removeLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners.remove(listener)
  }

  internal fun start(modules: List<NativeModule>) {
    modules.forEach { nativeModules[it.getName()] = it }
    active = true
  }

  internal fun onHostResume(activity: Activity) {
    currentActivity = activity
    lifecycleEventListeners.forEach { it.onHostResume() }
  }

  internal fun onHostPause() {
    lifecycleEventListeners.forEach { it.onHostPause() }
  }

  internal fun onHostDestroy() {
    lifecycleEventListeners.forEach { it.onHostDestroy() }
    currentActivity = null
  }
}

// Stand-in for React Native's host types in com.facebook.react (React Native's runtime is native
// code for devices and can't run here). The host registers every package's native modules in one
// ReactApplicationContext and logs the component that it would run; no JS runs.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
}

abstract class ReactNativeHost(val application: Application) {
  abstract fun getPackages(): List<ReactPackage>

  abstract fun getJSMainModuleName(): String

  abstract fun getUseDeveloperSupport(): Boolean
}

/** The packages that autolinking finds in the JS side's native libraries: none here. */
class PackageList(@Suppress("UNUSED_PARAMETER") reactNativeHost: ReactNativeHost) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf()
}

object ReactNativeApplicationEntryPoint {
  /**
   * Ignores context; React Native's loads its native libraries with it first.
   */
  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}

class ReactHost(private val reactNativeHost: ReactNativeHost) {
  /** Created by the first start, with every native module of the host's packages. */
  var currentReactContext: ReactApplicationContext? = null
    private set

  /**
   * Creates every module within this call; React Native's host starts asynchronously.
   */
  fun start(mainComponentName: String?) {
    val context = currentReactContext ?: ReactApplicationContext(reactNativeHost.application).also { context ->
      context.start(reactNativeHost.getPackages().flatMap { it.createNativeModules(context) })
      currentReactContext = context
    }
    Log.i(TAG, "Running \"$mainComponentName\" from ${reactNativeHost.getJSMainModuleName()} " +
      "with native modules ${context.nativeModuleNames}")
  }

  fun onHostResume(activity: Activity) {
    currentReactContext?.onHostResume(activity)
  }

  fun onHostPause() {
    currentReactContext?.onHostPause()
  }

  fun onHostDestroy() {
    currentReactContext?.onHostDestroy()
  }

  private companion object {
    const val TAG = "ReactNative"
  }
}

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  private val reactHost: ReactHost?
    get() = (activity.application as ReactApplication).reactHost

  fun onCreate(@Suppress("UNUSED_PARAMETER") savedInstanceState: Bundle?) {
    reactHost?.start(mainComponentName)
    if (I18nUtil.getInstance().isRTL(activity)) {
      activity.window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
    }
  }

  fun onResume() {
    reactHost?.onHostResume(activity)
  }

  fun onPause() {
    reactHost?.onHostPause()
  }

  fun onDestroy() {
    reactHost?.onHostDestroy()
  }
}

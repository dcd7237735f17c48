// Stand-in for React Native's com.facebook.react.defaults (React Native can't run here).
package com.facebook.react.defaults

import android.app.Activity
import android.app.Application
import android.content.Context

import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

import java.util.WeakHashMap

object DefaultNewArchitectureEntryPoint {
  var fabricEnabled: Boolean = false
    private set

  fun load() {
    fabricEnabled = true
  }
}

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
  open val isNewArchEnabled: Boolean = false
  open val isHermesEnabled: Boolean = true
}

/**
 * fabricEnabled is ignored; React Native's delegate uses it to pick the renderer.
 */
class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  @Suppress("UNUSED_PARAMETER") fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultReactHost {
  private val hosts = WeakHashMap<Context, ReactHost>()

  /** One host per application: every call with the same application gives the same host. */
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
    synchronized(hosts) { hosts.getOrPut(context.applicationContext) { ReactHost(reactNativeHost) } }
}

/*
 * Sets up the application. It builds the React Native host with Hermes and the new architecture on
 * and developer support off. In onCreate it forces right-to-left layout and then loads React
 * Native.
 */
package com.taldavia.app

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.i18nmanager.I18nUtil

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // Starts from the autolinked PackageList and appends four hand-registered packages,
        // including the audio and brightness ones, so their modules are available to JavaScript.
        override fun getPackages(): MutableList<ReactPackage> =
            PackageList(this).packages.apply {
              add(AppBrightnessPackage())
              add(AppAudioPackage())
              add(NativeDownloadPackage())
              add(TapsellVastPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  /**
   * A getter, so getDefaultReactHost is called on each access with the same reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()

    // Both RTL flags are set before loadReactNative, so the app lays out right-to-left regardless
    // of the device locale.
    I18nUtil.getInstance().let { i18n ->
      i18n.allowRTL(applicationContext, true)
      i18n.forceRTL(applicationContext, true)
    }

    loadReactNative(this)
  }
}

// Stand-in for React Native's DeviceEventManagerModule (React Native can't run here): only the JS
// event emitter's interface; ReactApplicationContext.getJSModule hands out the emitter.
package com.facebook.react.modules.core

/**
 * Declares no module behaviour, unlike React Native's.
 */
class DeviceEventManagerModule private constructor() {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}

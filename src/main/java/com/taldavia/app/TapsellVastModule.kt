/*
 * Exposes one React Native method, getVastTag, under the name TapsellVast, resolving the trimmed
 * Tapsell VAST tag for a trimmed zone id; a blank zone, blank tag or thrown error each rejects
 * with its own code.
 */
package com.taldavia.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import ir.tapsell.sdk.Tapsell

class TapsellVastModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "TapsellVast"

  @ReactMethod
  fun getVastTag(rawZoneId: String?, promise: Promise) {
    try {
      val zoneId = rawZoneId?.trim().orEmpty()

      if (zoneId.isEmpty()) {
        promise.reject("INVALID_ZONE_ID", "zoneId is empty")
        return
      }

      // A null tag is treated as empty.
      val vastTag = Tapsell.getVastTag(zoneId)?.trim().orEmpty()

      if (vastTag.isEmpty()) {
        promise.reject("EMPTY_VAST_TAG", "Tapsell returned an empty ad tag URL")
        return
      }

      promise.resolve(vastTag)
    } catch (error: Throwable) {
      promise.reject("TAPSELL_VAST_ERROR", error.message, error)
    }
  }
}

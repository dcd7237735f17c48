package com.taldavia.app

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Launches the app as a launcher would and reaches native modules and events as the JS side does. */
object AppHarness {
  val app get() = RuntimeEnvironment.getApplication()

  fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

  /**
   * Casts unchecked: a wrong T fails only where the caller uses the result. Throws before launch,
   * while the host has no context.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String): T =
    (app as ReactApplication).reactHost!!.currentReactContext!!.getNativeModule(name) as T

  /** The data of each event named [name] that the host handed to JS, in order. */
  fun jsEvents(name: String): List<String> =
    ShadowLog.getLogsForTag("ReactNativeJS").map { it.msg }.filter { it.startsWith("$name ") }.map { it.removePrefix("$name ") }

  /** Runs [action] once, while the host hands JS the next event named [name]. */
  fun onNextJsEvent(name: String, action: () -> Unit) {
    ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
      override fun println(line: String?) {
        // ShadowLog prints each entry as a line holding "tag: message", so this matches the event
        // name only as the message's first word.
        if (line?.contains("ReactNativeJS: $name ") != true) return
        // Cleared first, so the action runs once even if it logs the same event; all other log
        // output is dropped until then.
        ShadowLog.stream = null
        action()
      }
    }
  }

  /** Lets [millis] of the main looper's time pass, running what falls due. */
  fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  /**
   * The timeout is wall-clock time; each pass sleeps so worker threads progress, and moves looper
   * time 25 ms.
   */
  fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(25)
      idleFor(25)
    }
  }
}

/** A promise as the JS side passes it: records how it settled. */
class RecordingPromise : Promise {
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?) {
    this.code = code
  }

  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
}

// Stand-in for React Native's I18nUtil (React Native can't run here): keeps the RTL settings in the
// application's SharedPreferences, where the host reads them when it creates the activity's view.
package com.facebook.react.modules.i18nmanager

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.View

import java.util.Locale

class I18nUtil private constructor() {
  fun allowRTL(context: Context, allowRTL: Boolean) {
    prefs(context).edit().putBoolean(KEY_ALLOW_RTL, allowRTL).apply()
  }

  fun forceRTL(context: Context, forceRTL: Boolean) {
    prefs(context).edit().putBoolean(KEY_FORCE_RTL, forceRTL).apply()
  }

  /** Right to left when forced, or when allowed and the locale reads right to left. */
  fun isRTL(context: Context): Boolean {
    val prefs = prefs(context)
    return prefs.getBoolean(KEY_FORCE_RTL, false) ||
      (prefs.getBoolean(KEY_ALLOW_RTL, true) &&
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)
  }

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  companion object {
    private const val PREFS_NAME = "react_native_i18n"
    private const val KEY_ALLOW_RTL = "allow_rtl"
    private const val KEY_FORCE_RTL = "force_rtl"
    private val instance = I18nUtil()

    @JvmStatic fun getInstance(): I18nUtil = instance
  }
}

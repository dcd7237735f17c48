/*
 * Forwards a broadcast to NativeDownloadService. Null intents are dropped, the action is
 * normalized, and the id extra and remove flag are passed on; remove defaults to true when
 * missing.
 */
package com.taldavia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NativeDownloadActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val incomingIntent = intent ?: return
    NativeDownloadService.startDownloadAction(
      context,
      NativeDownloadService.normalizeAction(context, incomingIntent.action),
      id = incomingIntent.getStringExtra(NativeDownloadService.EXTRA_ID),
      remove = incomingIntent.getBooleanExtra(NativeDownloadService.EXTRA_REMOVE, true),
    )
  }
}

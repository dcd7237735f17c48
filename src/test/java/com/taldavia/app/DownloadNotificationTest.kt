/*
 * Checks the download service's notifications: the foreground one shown when it starts, the
 * progress notification with its pause action, the paused summary, and the link the foreground one
 * opens. Each test starts from Downloads.launch, which clears download state and launches the app.
 * Service starts are either built here by hand or handed over by ServiceRunner. Notifications are
 * read from the NotificationManager shadow.
 */
package com.taldavia.app

import android.app.Notification
import android.app.NotificationManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadNotificationTest {
  private lateinit var downloads: Downloads
  private val notifications get() = shadowOf(AppHarness.app.getSystemService(NotificationManager::class.java))

  private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  @Before
  fun launch() {
    downloads = Downloads.launch()
  }

  @After
  fun stop() {
    downloads.runner.destroy()
  }

  @Test
  fun ensureRunningStartsInTheForegroundThenStopsWithNothingToShow() {
    downloads.module.ensureRunning(RecordingPromise())
    val intent = shadowOf(AppHarness.app).nextStartedService
    // create() runs only onCreate, and the foreground notification is already up there.
    // startCommand then finds no task, so the service drops the foreground and stops itself.
    val controller = Robolectric.buildService(NativeDownloadService::class.java, intent).create()
    val service = shadowOf(controller.get())
    assertEquals("آماده دانلود", service.lastForegroundNotification.text())

    controller.startCommand(0, 1)
    assertTrue(service.isForegroundStopped)
    assertTrue(service.isStoppedBySelf)
    assertEquals(0, notifications.size())
  }

  @Test
  fun aDownloadShowsProgressAndItsPauseActionLeavesASummary() {
    // 2 MB goes out as 128 chunks of 16 KB with a 40 ms pause each, about 5 s in all, long enough
    // to catch a nonzero percentage.
    FileServer(FileServer.bytes(2 * 1024 * 1024), delayMs = 40).use { server ->
      downloads.command { startTask("n", server.url, File(AppHarness.app.filesDir, "n.mp4").path, "Film N", it) }
      AppHarness.waitUntil { notifications.getNotification(30991)?.text()?.matches(Regex("[1-9]\\d*% .*")) == true }

      val progress = notifications.getNotification(30991)
      assertEquals("app_downloads_v2", progress.channelId)
      assertEquals("Film N", progress.extras.getString(Notification.EXTRA_TITLE))
      // 2 × 1024 × 1024 bytes show as 2.0 MB, so the text counts MB of 1024 × 1024 bytes.
      assertTrue(progress.text(), progress.text().matches(Regex("\\d+% • \\d+\\.\\d/2\\.0 MB")))
      assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
      assertTrue(progress.flags and Notification.FLAG_ONGOING_EVENT != 0)
      val action = progress.actions.single().actionIntent
      val sent = shadowOf(action).savedIntent
      assertEquals(NativeDownloadActionReceiver::class.java.name, sent.component!!.className)
      assertEquals("DOWNLOAD_PAUSE" to "n", sent.action to sent.getStringExtra("id"))

      // Sending the action and idling delivers it to the receiver, and deliver hands over any
      // service start that follows. The progress notification 30991 then gives way to the summary
      // 30992, which is not ongoing.
      action.send()
      AppHarness.idleFor(0)
      downloads.runner.deliver()
      downloads.waitFor("n", "paused")
      AppHarness.waitUntil { notifications.getNotification(30992) != null }

      assertEquals("1 دانلود متوقف شده", notifications.getNotification(30992).text())
      assertNull(notifications.getNotification(30991))
      assertTrue(downloads.runner.stopped)
      assertFalse(notifications.getNotification(30992).flags and Notification.FLAG_ONGOING_EVENT != 0)
    }
  }

  @Test
  fun theNotificationOpensTheDownloadsDeepLinkInMainActivity() {
    downloads.module.ensureRunning(RecordingPromise())
    val service = Robolectric.buildService(NativeDownloadService::class.java, shadowOf(AppHarness.app).nextStartedService).create()
    val link = shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent).savedIntent
    assertEquals("taldavia://app/downloads", link.dataString)
    val activity = AppHarness.app.packageManager.resolveActivity(link, 0)!!.activityInfo
    assertEquals(MainActivity::class.java.name, activity.name)
  }
}

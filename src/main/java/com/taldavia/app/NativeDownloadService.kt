/*
 * Runs a foreground service that mirrors the DownloadManager queue as one ongoing progress
 * notification, or as a one-off summary notification once nothing is downloading, and then stops
 * itself. Callers send start, pause, resume, stop or sync intents through startDownloadAction;
 * onStartCommand forwards them to DownloadManager.instance and then refreshes the notification.
 * Manager events come in through onEvent, are throttled and posted to the main looper, and a
 * self-rescheduling ticker keeps calling refreshForegroundNotification while a task is active. A
 * partial wake lock is held from onCreate to onDestroy, and the volatile fields record what was
 * last shown so notification updates stay rate-limited.
 */
package com.taldavia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import kotlin.math.abs
import kotlin.math.max

class NativeDownloadService : Service(), DownloadManager.DownloadListener {
  companion object {
    private const val CHANNEL_ID = "app_downloads_v2"
    private const val CHANNEL_NAME = "Downloads"
    /**
     * The two notification ids are distinct so the summary, posted under its own id, stays visible
     * after stopForeground removes the ongoing one.
     */
    private const val FOREGROUND_NOTIFICATION_ID = 30991
    private const val SUMMARY_NOTIFICATION_ID = 30992
    /**
     * startForeground is called again with the progress notification at most this often; between
     * those calls, changes go through a plain notify.
     */
    private const val FOREGROUND_REFRESH_INTERVAL_MS = 3000L
    private const val PROGRESS_NOTIFY_MIN_INTERVAL_MS = 1500L
    /**
     * A change of either 512 KiB or 1 percent counts as enough progress for a live update.
     */
    private const val MIN_PROGRESS_STEP_BYTES = 512 * 1024L
    private const val MIN_PROGRESS_STEP_PERCENT = 1
    /**
     * Progress events from the manager that arrive within this window of the last accepted event
     * are dropped in onEvent.
     */
    private const val PROGRESS_EVENT_THROTTLE_MS = 1200L
    private const val TICKER_INTERVAL_MS = 2500L

    const val EXTRA_ID = "id"
    const val EXTRA_URL = "url"
    const val EXTRA_DESTINATION = "destination"
    const val EXTRA_TITLE = "title"
    const val EXTRA_REMOVE = "remove"

    const val ACTION_START = "DOWNLOAD_START"
    const val ACTION_PAUSE = "DOWNLOAD_PAUSE"
    const val ACTION_RESUME = "DOWNLOAD_RESUME"
    const val ACTION_STOP = "DOWNLOAD_STOP"
    const val ACTION_SYNC = "DOWNLOAD_SYNC"

    /**
     * Blank arguments are left out of the intent, so onStartCommand reads them as null and ignores
     * the action; remove is always sent. startForegroundService obliges the service to call
     * startForeground promptly, which onCreate and onStartCommand both do.
     */
    fun startDownloadAction(
      context: Context,
      action: String,
      id: String? = null,
      url: String? = null,
      destination: String? = null,
      title: String? = null,
      remove: Boolean = true
    ) {
      val intent = Intent(context, NativeDownloadService::class.java)
      intent.action = withPackagePrefix(context, action)
      if (!id.isNullOrBlank()) intent.putExtra(EXTRA_ID, id)
      if (!url.isNullOrBlank()) intent.putExtra(EXTRA_URL, url)
      if (!destination.isNullOrBlank()) intent.putExtra(EXTRA_DESTINATION, destination)
      if (!title.isNullOrBlank()) intent.putExtra(EXTRA_TITLE, title)
      intent.putExtra(EXTRA_REMOVE, remove)
      ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Strips the package-name prefix added by withPackagePrefix; for package p.q,
     * "p.q.DOWNLOAD_PAUSE" becomes "DOWNLOAD_PAUSE", while an unprefixed action is returned
     * unchanged and a null or blank one becomes ACTION_SYNC.
     */
    fun normalizeAction(context: Context, rawAction: String?): String {
      if (rawAction.isNullOrBlank()) return ACTION_SYNC
      val packagePrefix = context.packageName + "."
      return when {
        rawAction.startsWith(packagePrefix) -> rawAction.substring(packagePrefix.length)
        else -> rawAction
      }
    }

    private fun withPackagePrefix(context: Context, action: String): String {
      return context.packageName + "." + action
    }
  }

  private lateinit var notificationManager: NotificationManager
  private var wakeLock: PowerManager.WakeLock? = null
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Time of the last event accepted by onEvent.
   */
  @Volatile private var lastNotifyAt: Long = 0

  @Volatile private var lastForegroundRefreshAt: Long = 0

  /**
   * Deadline after a start or resume during which a queue with no active task does not stop the
   * service.
   */
  @Volatile private var pendingStartUntil: Long = 0

  /**
   * Tracks whether startForeground is currently in effect, so that onStartCommand and the progress
   * path can re-enter the foreground after a refresh has left it.
   */
  @Volatile private var isForegroundStarted: Boolean = false

  /**
   * Set once a progress notification has been shown by this instance; without it, no summary is
   * posted.
   */
  @Volatile private var hasShownProgress: Boolean = false

  /**
   * Counts key of the last summary posted, so the same summary is not posted twice.
   */
  @Volatile private var lastShownSummaryKey: String? = null

  /**
   * The last refresh's task, percent and bytes, used to decide whether a live progress update is
   * worth posting.
   */
  @Volatile private var lastProgressNotifyAt: Long = 0
  @Volatile private var lastProgressTaskId: String? = null
  @Volatile private var lastProgressPercent: Int = -1
  @Volatile private var lastProgressBytes: Long = 0

  /**
   * Re-runs the refresh and then reschedules itself every TICKER_INTERVAL_MS.
   */
  private val refreshTicker = object : Runnable {
    override fun run() {
      refreshForegroundNotification()
      mainHandler.postDelayed(this, TICKER_INTERVAL_MS)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    createChannelIfNeeded()
    val manager = DownloadManager.instance
    manager.init(applicationContext)
    manager.addListener(this)

    // Enters the foreground at once, before any task exists, to meet the startForegroundService
    // deadline.
    startForeground(FOREGROUND_NOTIFICATION_ID, buildIdleNotification("آماده دانلود"))
    isForegroundStarted = true
    lastForegroundRefreshAt = System.currentTimeMillis()
    // The wake lock lasts for the whole service lifetime and is released only in onDestroy.
    acquireExecutionLocks()
  }

  override fun onDestroy() {
    // Also drops refreshes that events posted after stopSelf, so none runs once destroyed.
    mainHandler.removeCallbacksAndMessages(null)
    releaseExecutionLocks()
    DownloadManager.instance.removeListener(this)
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A previous refresh may have left the foreground, and every new start request has to enter it
    // again.
    if (!isForegroundStarted) {
      startForeground(FOREGROUND_NOTIFICATION_ID, buildIdleNotification("آماده دانلود"))
      isForegroundStarted = true
    }
    val action = normalizeAction(this, intent?.action)
    val id = intent?.getStringExtra(EXTRA_ID)
    val url = intent?.getStringExtra(EXTRA_URL)
    val destination = intent?.getStringExtra(EXTRA_DESTINATION)
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Download"
    // An absent remove extra means the file is deleted on stop.
    val removeFile = intent?.getBooleanExtra(EXTRA_REMOVE, true) ?: true

    when (action) {
      ACTION_START -> {
        // A start missing any of id, url or destination is ignored; the refresh below may then
        // stop the service.
        if (!id.isNullOrBlank() && !url.isNullOrBlank() && !destination.isNullOrBlank()) {
          // Gives the manager 15 seconds to report the task as downloading before an empty-looking
          // queue ends the service.
          pendingStartUntil = System.currentTimeMillis() + 15000
          DownloadManager.instance.enqueue(id, url, destination, title)
        }
      }
      ACTION_PAUSE -> {
        if (!id.isNullOrBlank()) DownloadManager.instance.pause(id)
      }
      ACTION_RESUME -> {
        if (!id.isNullOrBlank()) {
          pendingStartUntil = System.currentTimeMillis() + 15000
          DownloadManager.instance.resume(id)
        }
      }
      ACTION_STOP -> {
        if (!id.isNullOrBlank()) DownloadManager.instance.cancel(id, removeFile)
      }
      else -> {
        // Sync only: the refresh below picks up the current queue state.
      }
    }

    refreshForegroundNotification()
    // On a sticky restart the intent is null, so the action normalizes to a sync.
    return Service.START_STICKY
  }

  override fun onEvent(
    type: String,
    task: DownloadManager.TaskSnapshot,
    location: String?,
    error: String?,
    errorCode: String?
  ) {
    // Non-progress events always pass and reset the clock; with an event accepted at 0 ms, a
    // progress event at 800 ms is dropped and one at 1300 ms passes.
    val now = System.currentTimeMillis()
    if (type == "progress") {
      if (now - lastNotifyAt < PROGRESS_EVENT_THROTTLE_MS) return
    }
    lastNotifyAt = now
    // Runs the refresh on the main looper, the same thread as onStartCommand and the ticker.
    mainHandler.post {
      refreshForegroundNotification(task)
    }
  }

  private fun acquireExecutionLocks() {
    try {
      // Reference counting is off, so the single release in releaseExecutionLocks frees the lock;
      // any failure here leaves wakeLock null and the service runs without it.
      wakeLock = (getSystemService(Context.POWER_SERVICE) as? PowerManager)
        ?.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          "$packageName:download_wakelock"
        )
        ?.apply {
          setReferenceCounted(false)
          acquire()
        }
    } catch (_: Throwable) {
    }
  }

  private fun releaseExecutionLocks() {
    try {
      if (wakeLock?.isHeld == true) {
        wakeLock?.release()
      }
    } catch (_: Throwable) {
      wakeLock = null
    }
    // Cleared whether or not release succeeded.
    wakeLock = null
  }

  private fun createChannelIfNeeded() {
    // Once a channel with this id exists it is kept as is, so the settings below apply only on
    // first creation.
    if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return
    val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
    channel.description = "Download progress notifications"
    channel.setShowBadge(false)
    notificationManager.createNotificationChannel(channel)
  }

  private fun refreshForegroundNotification(preferredTask: DownloadManager.TaskSnapshot? = null) {
    val tasks = DownloadManager.instance.getTasks()
    val preferredDownloading = preferredTask?.takeIf { it.status == "downloading" }
    // Picks the event's task if it is downloading, else the first downloading task in the queue,
    // else the event's task or the first queued task that is not completed, paused or failed and
    // already has bytes.
    val active = preferredDownloading
      ?: tasks.firstOrNull { it.status == "downloading" }
      ?: preferredTask?.takeIf { it.status != "completed" && it.status != "paused" && it.status != "failed" && it.bytesDownloaded > 0 }
      ?: tasks.firstOrNull { it.status != "completed" && it.status != "paused" && it.status != "failed" && it.bytesDownloaded > 0 }

    if (active == null) {
      // Inside the start grace window, it polls again after 1.2 s instead of stopping.
      if (System.currentTimeMillis() < pendingStartUntil) {
        // A start or resume was just requested; check again shortly.
        mainHandler.removeCallbacks(refreshTicker)
        mainHandler.postDelayed(refreshTicker, 1200)
        return
      }
      pendingStartUntil = 0
      val pausedCount = tasks.count { it.status == "paused" }
      val completedCount = tasks.count { it.status == "completed" }
      // Nothing paused or completed: all notifications are removed, every tracking field is reset
      // and the service stops.
      if (pausedCount == 0 && completedCount == 0) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        isForegroundStarted = false
        notificationManager.cancel(SUMMARY_NOTIFICATION_ID)
        lastForegroundRefreshAt = 0
        mainHandler.removeCallbacks(refreshTicker)
        lastShownSummaryKey = null
        hasShownProgress = false
        lastProgressTaskId = null
        lastProgressPercent = -1
        lastProgressBytes = 0
        lastProgressNotifyAt = 0
        stopSelf()
      } else {
        // For example, one paused and two completed tasks give the key "paused:1,completed:2" and
        // the mixed text with a count of 3.
        val summaryKey = "paused:$pausedCount,completed:$completedCount"
        // A summary is posted only after this instance showed progress and when the counts differ
        // from the last summary.
        if (!hasShownProgress || summaryKey == lastShownSummaryKey) {
          // No new pause/completion state to report: stop without a summary.
          if (isForegroundStarted) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            isForegroundStarted = false
          }
          mainHandler.removeCallbacks(refreshTicker)
          stopSelf()
          return
        }
        val text = when {
          pausedCount > 0 && completedCount == 0 -> "$pausedCount دانلود متوقف شده"
          completedCount > 0 && pausedCount == 0 -> "$completedCount دانلود تکمیل شده"
          else -> "${pausedCount + completedCount} دانلود متوقف شده یا تمام شده"
        }
        lastShownSummaryKey = summaryKey
        val notification = buildIdleNotification(text)
        if (isForegroundStarted) {
          stopForeground(STOP_FOREGROUND_REMOVE)
          isForegroundStarted = false
        }
        // After leaving the foreground, only the summary under its own id remains, and it survives
        // stopSelf.
        notificationManager.cancel(FOREGROUND_NOTIFICATION_ID)
        notificationManager.notify(SUMMARY_NOTIFICATION_ID, notification)

        // Only the summary notification remains; stop the service.
        mainHandler.removeCallbacks(refreshTicker)
        lastProgressTaskId = null
        lastProgressPercent = -1
        lastProgressBytes = 0
        lastProgressNotifyAt = 0
        stopSelf()
      }
      return
    }

    if (!hasShownProgress) {
      hasShownProgress = true
    }

    pendingStartUntil = 0
    val notification = buildProgressNotification(active)
    // An active download replaces any summary shown earlier.
    notificationManager.cancel(SUMMARY_NOTIFICATION_ID)
    val now = System.currentTimeMillis()
    val currentPercent = progressPercent(active)
    val currentBytes = active.bytesDownloaded.coerceAtLeast(0L)
    val changedTask = lastProgressTaskId != active.id
    val percentChangedEnough = abs(currentPercent - lastProgressPercent) >= MIN_PROGRESS_STEP_PERCENT
    val bytesChangedEnough = abs(currentBytes - lastProgressBytes) >= MIN_PROGRESS_STEP_BYTES
    val notifyDueToTime = now - lastProgressNotifyAt >= PROGRESS_NOTIFY_MIN_INTERVAL_MS

    // Re-posting through startForeground happens when the service is not in the foreground or 3 s
    // have passed since the last such call; it also counts as a live notify.
    val shouldRefreshForegroundNotification =
      !isForegroundStarted ||
      now - lastForegroundRefreshAt >= FOREGROUND_REFRESH_INTERVAL_MS

    if (shouldRefreshForegroundNotification) {
      // From Q on, the dataSync foreground service type is passed explicitly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceCompat.startForeground(
          this,
          FOREGROUND_NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
      } else {
        startForeground(FOREGROUND_NOTIFICATION_ID, notification)
      }
      isForegroundStarted = true
      lastForegroundRefreshAt = now
      lastProgressNotifyAt = now
    } else {
      // A new task always posts. Otherwise 1.5 s must have passed and there must be a big enough
      // change: 40 to 41 percent after 1.6 s posts, while 100 KiB more at the same percent is
      // skipped.
      val shouldNotifyLiveProgress =
        changedTask || ((percentChangedEnough || bytesChangedEnough) && notifyDueToTime)
      if (shouldNotifyLiveProgress) {
        notificationManager.notify(FOREGROUND_NOTIFICATION_ID, notification)
        lastProgressNotifyAt = now
      }
    }

    // These are stored even when nothing was posted, so the thresholds compare against the
    // previous refresh, not the last posted notification.
    lastProgressTaskId = active.id
    lastProgressPercent = currentPercent
    lastProgressBytes = currentBytes

    // Each refresh restarts the ticker countdown.
    mainHandler.removeCallbacks(refreshTicker)
    mainHandler.postDelayed(refreshTicker, TICKER_INTERVAL_MS)
  }

  private fun buildProgressNotification(task: DownloadManager.TaskSnapshot): Notification {
    // Negative sizes are clamped to zero. For 5 MiB of 20 MiB the text is "25% • 5.0/20.0 MB";
    // with no total it shows size and speed, and the bar is indeterminate.
    val total = task.bytesTotal.coerceAtLeast(0)
    val downloaded = task.bytesDownloaded.coerceAtLeast(0)
    val percent = progressPercent(task)
    // The button sends ACTION_PAUSE for this task through NativeDownloadActionReceiver.
    val pauseIntent = pendingActionIntent(ACTION_PAUSE, task.id)

    val partMb = downloaded / (1024.0 * 1024.0)
    val totalMb = total / (1024.0 * 1024.0)
    val speedKb = max(task.speedBytesPerSec / 1024.0, 0.0)
    val text = if (total > 0) {
      "$percent% • ${"%.1f".format(partMb)}/${"%.1f".format(totalMb)} MB"
    } else {
      "${"%.1f".format(partMb)} MB • ${"%.0f".format(speedKb)} KB/s"
    }

    val title = if (task.title.isBlank()) "دانلود فایل" else task.title

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle(title)
      .setContentText(text)
      .setSubText("${String.format("%.0f", speedKb)} KB/s")
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setOngoing(true)
      .setProgress(100, percent, total <= 0)
      .setContentIntent(buildOpenDownloadsPendingIntent())
      .addAction(0, "توقف", pauseIntent)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()
  }

  /**
   * Unlike the progress notification, this one is dismissible and clears itself when tapped.
   */
  private fun buildIdleNotification(message: String): Notification {
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentTitle("دانلودها")
      .setContentText(message)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(false)
      .setAutoCancel(true)
      .setContentIntent(buildOpenDownloadsPendingIntent())
      .build()
  }

  private fun buildOpenDownloadsPendingIntent(): PendingIntent {
    // The deep-link scheme comes from the package segments: a.b.c gives b, a.b gives b through the
    // middle index, a gives a, and no segments give "app".
    val scheme =
      packageName
        .split('.')
        .filter { it.isNotBlank() }
        .let { parts ->
          when {
            parts.size >= 3 -> parts[1]
            parts.isNotEmpty() -> parts[parts.size / 2]
            else -> "app"
          }
        }
    val intent = Intent(
      Intent.ACTION_VIEW,
      Uri.parse("$scheme://app/downloads")
    ).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // The fixed request code with FLAG_UPDATE_CURRENT means every notification shares one
    // PendingIntent.
    return PendingIntent.getActivity(
      this,
      1001,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /**
   * The action is sent without the package prefix. The request code hashes action and id, so each
   * task and action pair gets its own PendingIntent; only ACTION_STOP adds remove=false.
   */
  private fun pendingActionIntent(action: String, id: String): PendingIntent {
    val receiverIntent = Intent(this, NativeDownloadActionReceiver::class.java).apply {
      this.action = action
      putExtra(EXTRA_ID, id)
      if (action == ACTION_STOP) {
        putExtra(EXTRA_REMOVE, false)
      }
    }
    return PendingIntent.getBroadcast(
      this,
      (action + id).hashCode(),
      receiverIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun progressPercent(task: DownloadManager.TaskSnapshot): Int {
    val total = task.bytesTotal.coerceAtLeast(0)
    val downloaded = task.bytesDownloaded.coerceAtLeast(0)
    return when {
      // Integer division truncates and the result is clamped: 3 of 7 bytes gives 42; an unknown
      // total gives 0.
      total > 0 -> ((downloaded * 100 / total).toInt()).coerceIn(0, 100)
      else -> 0
    }
  }
}

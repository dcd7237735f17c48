/*
 * Runs HTTP downloads in the background, one worker thread per task keyed by a caller-supplied id,
 * and reports each state change to registered listeners as immutable snapshots. Mutable per-task
 * state lives in a concurrent map. Pause, resume and cancel only set volatile flags, drop the live
 * connection and interrupt the worker, and the worker's loops read those flags to decide how to
 * end. Downloads resume from the existing file length with a Range header, retry some network
 * errors after growing waits, and on completion may be copied into the public Download folder. The
 * task list is saved as JSON in shared preferences after each change, and init must run first
 * because persistence, restoring, destination redirection and publishing all need its context.
 */
package com.taldavia.app

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.IDN
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

import javax.net.ssl.SSLException

import org.json.JSONArray
import org.json.JSONObject

object DownloadManager {
    private const val PREF_NAME = "native_downloads"
    private const val KEY_TASKS = "tasks"

    /**
     * Returns the object itself, so code that goes through instance and code that uses
     * DownloadManager directly share the same tasks and listeners.
     */
    val instance: DownloadManager get() = this

    interface DownloadListener {
        /**
         * Only the download worker thread calls this. event is one of begin, progress, retry,
         * paused, stopped, done or error. path is set only for done, and message and code only for
         * retry and error.
         */
        fun onEvent(
            event: String,
            snapshot: TaskSnapshot,
            path: String?,
            message: String?,
            code: String?,
        )
    }

    /**
     * Immutable copy of a task at one moment, so listeners and getTasks callers never see fields
     * change under them. bytesTotal stays 0 while the size is unknown.
     */
    data class TaskSnapshot(
        val id: String,
        val url: String,
        val destination: String,
        val title: String,
        val status: String,
        val bytesDownloaded: Long,
        val bytesTotal: Long,
        val speedBytesPerSec: Double,
        val updatedAt: Long,
    )

    /**
     * Written from two sides: control calls set the flags, and the worker thread updates progress,
     * so those fields are volatile. destination is where the bytes actually live and may be
     * redirected, while requestedDestination keeps the caller's path and is the target used when
     * publishing.
     */
    private data class TaskState(
        val id: String,
        var url: String,
        var destination: String,
        var requestedDestination: String,
        var title: String,
        @Volatile var status: String = "paused",
        @Volatile var bytesDownloaded: Long = 0L,
        @Volatile var bytesTotal: Long = 0L,
        @Volatile var speedBytesPerSec: Double = 0.0,
        @Volatile var updatedAt: Long = System.currentTimeMillis(),
        @Volatile var shouldPause: Boolean = false,
        @Volatile var shouldStop: Boolean = false,
        @Volatile var removeAfterStop: Boolean = false,
        @Volatile var worker: Thread? = null,
        @Volatile var connection: HttpURLConnection? = null,
    )

    /**
     * Null until init runs. While it is null, persisting and restoring return early and
     * destinations are not redirected.
     */
    @Volatile
    private var appContext: Context? = null

    private val tasks = ConcurrentHashMap<String, TaskState>()
    /**
     * A copy-on-write set lets a listener add or remove listeners during dispatch without
     * disturbing the iteration in progress.
     */
    private val listeners = CopyOnWriteArraySet<DownloadListener>()

    /**
     * Only the first call has any effect. Restored tasks get no worker, so they stay idle until
     * resume or enqueue is called for their id.
     */
    fun init(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext
        restoreTasks()
    }

    fun addListener(listener: DownloadListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: DownloadListener) {
        listeners.remove(listener)
    }

    /**
     * Newest first by updatedAt. Each entry is a snapshot, not the live state.
     */
    fun getTasks(): List<TaskSnapshot> {
        return tasks.values
            .map { it.toSnapshot() }
            .sortedByDescending { it.updatedAt }
    }

    /**
     * Reusing an existing id keeps that task's byte counts, status and file on disk. If its worker
     * is still alive, startWorker does not start a second one. The running worker reads task.url
     * again on each new connection attempt.
     */
    fun enqueue(id: String, url: String, destination: String, title: String) {
        val task = tasks[id] ?: TaskState(
            id = id,
            url = url,
            destination = destination,
            requestedDestination = destination,
            title = title,
        )

        // Normalized here rather than in the constructor above, so new and reused tasks both get
        // the same treatment.
        task.url = normalizeUrl(url)
        task.destination = destination
        task.requestedDestination = destination
        task.title = title
        task.shouldPause = false
        task.shouldStop = false
        task.removeAfterStop = false

        tasks[id] = task

        persistTasks()

        startWorker(task)
    }

    /**
     * Disconnecting makes a blocked read throw, and interrupting wakes a retry sleep. Either way
     * the worker reaches a branch that checks shouldPause and reports paused.
     */
    fun pause(id: String): Boolean {
        val task = tasks[id] ?: return false
        task.shouldPause = true
        task.shouldStop = false
        task.connection?.disconnect()
        task.worker?.interrupt()
        persistTasks()
        return true
    }

    /**
     * If the old worker is still winding down, startWorker returns without starting a new one.
     * That worker then finds both flags cleared and keeps downloading.
     */
    fun resume(id: String): Boolean {
        val task = tasks[id] ?: return false
        task.shouldPause = false
        task.shouldStop = false
        task.removeAfterStop = false
        persistTasks()
        startWorker(task)
        return true
    }

    /**
     * With a live worker, the worker itself does the deleting and removing once it sees
     * shouldStop. With no worker and removeFile true, the file and task are dropped here. With no
     * worker and removeFile false, only the flags change and no event is sent.
     */
    fun cancel(id: String, removeFile: Boolean): Boolean {
        val task = tasks[id] ?: return false
        task.shouldStop = true
        task.shouldPause = false
        task.removeAfterStop = removeFile
        task.connection?.disconnect()
        task.worker?.interrupt()

        if (task.worker == null && removeFile) {
            try {
                File(task.destination).delete()
            } catch (_: Throwable) {
            }
            tasks.remove(id)
            persistTasks()
        }

        return true
    }

    /**
     * Allows only one live thread per task. A finished thread's reference is replaced, and
     * releaseTask clears it when runDownload ends.
     */
    private fun startWorker(task: TaskState) {
        val existing = task.worker
        if (existing != null && existing.isAlive) return

        val thread = Thread {
            runDownload(task)
        }
        task.worker = thread
        thread.start()
    }

    /**
     * A separate HEAD request, used only when the GET response gave no size. Identity encoding
     * makes Content-Length count the raw bytes. An unknown (-1) or zero length, or any failure,
     * yields null.
     */
    private fun fetchContentLength(urlString: String): Long? {
        return try {
            val url = URL(urlString)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = 10000
                readTimeout = 15000
                setRequestProperty("Accept-Encoding", "identity")
            }
            connection.connect()
            val size = connection.contentLengthLong
            connection.disconnect()
            if (size > 0L) size else null
        } catch (_: Throwable) {
            null
        }
    }

    private fun parseTotalLength(contentRange: String?): Long? {
        if (contentRange.isNullOrBlank()) {
            return null
        }
        val slash = contentRange.indexOf('/')
        if (slash < 0 || slash >= contentRange.length - 1) {
            return null
        }
        val total = contentRange.substring(slash + 1).trim()
        if (total == "*") {
            return null
        }
        return total.toLongOrNull()
    }

    /**
     * Each pass of the outer loop is one connection attempt. It returns directly on completion, on
     * a 416 that proves completion, on unsupported resume, or after handling pause or stop.
     * Otherwise it falls through to finishTask.
     */
    private fun runDownload(task: TaskState) {
        val destinationFile = File(task.destination)

        // A destination that cannot be resolved ends the run at once through finishTask, which
        // reports failed unless a pause or stop flag is already set.
        val resolvedDestination = try {
            resolveDestination(destinationFile)
        } catch (e: Throwable) {
            finishTask(task, e)
            return
        }

        // Saving the redirected path means snapshots, persistence and restoreTasks all point at
        // the file actually being written.
        if (resolvedDestination.absolutePath != task.destination) {
            task.destination = resolvedDestination.absolutePath
        }

        // attempt counts retries within this run only. hasStarted keeps begin to one event per run
        // across retries. terminalError carries a non-retryable failure to finishTask.
        var attempt = 0
        var hasStarted = false
        var terminalError: Throwable? = null

        while (!task.shouldStop && !task.shouldPause) {
            var connection: HttpURLConnection? = null

            try {
                // The offset comes from the file on disk rather than bytesDownloaded, so the
                // resume point matches what was really written, even after a restart.
                val existingBytes = if (resolvedDestination.exists()) {
                    resolvedDestination.length().coerceAtLeast(0L)
                } else {
                    0L
                }

                val resumeEnabled = existingBytes > 0L

                val url = URL(task.url)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 10000
                    readTimeout = 15000
                    setRequestProperty("Accept-Encoding", "identity")
                    if (resumeEnabled) {
                        // Open-ended range from the current length. A 1000-byte file sends
                        // "bytes=1000-".
                        setRequestProperty("Range", "bytes=$existingBytes-")
                    }
                }

                // Stored so that pause and cancel on another thread can disconnect this attempt.
                task.connection = connection
                connection.connect()

                val code = connection.responseCode

                // A rejected range on resume means the local file may already hold the whole content
                if (resumeEnabled && code == 416) {
                    val rangeTotal = parseTotalLength(connection.getHeaderField("Content-Range"))
                        ?: connection.contentLengthLong.takeIf { it > 0L }
                        ?: existingBytes

                    if (rangeTotal > 0L && existingBytes >= rangeTotal) {
                        task.status = "completed"
                        task.bytesDownloaded = rangeTotal
                        task.bytesTotal = rangeTotal
                        task.speedBytesPerSec = 0.0
                        task.updatedAt = System.currentTimeMillis()

                        val completedPath = publishDownload(task, File(task.destination))
                        scanMediaFile(completedPath)
                        notifyListenersWithState("done", task, path = completedPath)
                        persistTasks()

                        // Completion here skips finishTask. releaseTask clears the flags and the
                        // worker, and persists completed.
                        releaseTask(task)
                        return
                    }
                }

                // Any other status becomes a RuntimeException with message HTTP_<code>.
                // isRetryableNetworkError rejects it, so finishTask reports it as an error with
                // that message as its code.
                if (code !in 200..299 && code != 206) {
                    throw RuntimeException("HTTP_$code")
                }

                // The server ignored the Range and sent the whole body. Rather than appending it
                // after the existing bytes, the task is marked failed and the partial file is left
                // as it is.
                if (resumeEnabled && code == 200) {
                    task.status = "failed"
                    task.updatedAt = System.currentTimeMillis()
                    task.speedBytesPerSec = 0.0

                    notifyListenersWithState(
                        "error",
                        task,
                        message = "سرور از ادامه دانلود (resume) پشتیبانی نمی\u200cکند.",
                        code = "RESUME_NOT_SUPPORTED",
                    )
                    persistTasks()

                    releaseTask(task)
                    return
                }

                // For 206, the total comes from Content-Range. Failing that, it is the remaining
                // Content-Length plus the bytes already on disk, so 1000 existing plus 4000
                // remaining gives 5000. For 200, Content-Length is the whole size. 0 means
                // unknown.
                val totalLength = when {
                    code == 206 -> parseTotalLength(connection.getHeaderField("Content-Range"))
                        ?: connection.contentLengthLong.takeIf { it > 0L }?.let { it + existingBytes }
                        ?: 0L
                    else -> connection.contentLengthLong.takeIf { it > 0L } ?: 0L
                }

                // The HEAD request runs only when the GET gave no usable size. A result of 0 still
                // means unknown.
                val resolvedTotalLength = totalLength.takeIf { it > 0L }
                    ?: fetchContentLength(task.url)
                    ?: 0L

                if (!hasStarted) {
                    task.status = "downloading"
                    task.updatedAt = System.currentTimeMillis()
                    task.speedBytesPerSec = 0.0
                    notifyListenersWithState("begin", task)
                    hasStarted = true
                }

                // Set before reading, so the first progress event starts from the resume offset
                // rather than zero.
                task.bytesDownloaded = existingBytes
                task.bytesTotal = resolvedTotalLength
                var reachedEnd = false

                // Mode "rw" creates the file if it is missing. On resume, seeking to the old
                // length appends the new bytes after it. Otherwise the file is truncated before
                // writing.
                BufferedInputStream(connection.inputStream, 64 * 1024).use { input ->
                    RandomAccessFile(resolvedDestination, "rw").use { output ->
                        if (resumeEnabled) {
                            output.seek(existingBytes)
                        } else {
                            output.setLength(0L)
                        }

                        val buffer = ByteArray(64 * 1024)
                        var downloaded = existingBytes
                        var lastSpeedTs = System.currentTimeMillis()
                        var lastSpeedBytes = existingBytes

                        // The flags are checked before each read. A read already blocked is ended
                        // by the disconnect in pause or cancel, which throws and lands in the
                        // catch below.
                        while (!task.shouldStop && !task.shouldPause) {
                            val read = input.read(buffer)
                            if (read == -1) {
                                reachedEnd = true
                                break
                            }

                            output.write(buffer, 0, read)
                            downloaded += read

                            val now = System.currentTimeMillis()
                            val delta = now - lastSpeedTs

                            // Progress events are throttled to at most one per 500 ms. The speed
                            // is bytes since the last event over elapsed time, so 300000 bytes in
                            // 600 ms gives 500000 bytes per second.
                            if (delta >= 500) {
                                val bytesSinceLast = (downloaded - lastSpeedBytes).coerceAtLeast(0L)
                                val speed = bytesSinceLast.toDouble() * 1000.0 / delta.coerceAtLeast(1L).toDouble()

                                task.bytesDownloaded = downloaded
                                // With no known total, bytesTotal follows the bytes written so
                                // far. It is at least existingBytes + 1, so it is never 0 once
                                // data has arrived.
                                if (resolvedTotalLength <= 0L && downloaded > 0L) {
                                    task.bytesTotal = downloaded.coerceAtLeast(existingBytes + 1L)
                                }
                                task.speedBytesPerSec = speed
                                task.updatedAt = now

                                notifyListenersWithState("progress", task)

                                lastSpeedTs = now
                                lastSpeedBytes = downloaded
                            }
                        }

                        // Records the final count, including bytes read since the last progress
                        // event.
                        task.bytesDownloaded = downloaded
                    }
                }

                val endedAt = System.currentTimeMillis()

                // Leaving the read loop early because of pause or cancel is not a completion; only
                // a clean end of stream reaches the completed branch. A loop left for a pause that
                // a resume has already cleared goes on downloading.
                if (task.shouldPause) {
                    task.status = "paused"
                    task.speedBytesPerSec = 0.0
                    task.updatedAt = endedAt
                    notifyListenersWithState("paused", task)
                } else if (task.shouldStop) {
                    task.status = "paused"
                    task.speedBytesPerSec = 0.0
                    task.updatedAt = endedAt

                    if (task.removeAfterStop) {
                        try {
                            resolvedDestination.delete()
                        } catch (_: Throwable) {
                        }
                        tasks.remove(task.id)
                        notifyListeners("stopped", task.toSnapshot())
                    } else {
                        notifyListenersWithState("paused", task)
                    }
                } else if (!reachedEnd) {
                    // Reconnects with a fresh Range taken from the file's current length. attempt
                    // does not change.
                    continue
                } else {
                    task.status = "completed"
                    // A known total is kept even if the byte count differs from it. An unknown
                    // total is set to the bytes actually written.
                    task.bytesTotal = if (resolvedTotalLength > 0L) task.bytesTotal else task.bytesDownloaded
                    task.speedBytesPerSec = 0.0
                    task.updatedAt = endedAt

                    // Publishing may move the file and rewrite task.destination, so listeners
                    // receive the final location, not the working file.
                    val completedPath = publishDownload(task, resolvedDestination)
                    scanMediaFile(completedPath)
                    notifyListenersWithState("done", task, path = completedPath)
                }

                releaseTask(task)
                return
            } catch (throwable: Throwable) {
                try {
                    connection?.disconnect()
                } catch (_: Throwable) {
                }
                task.connection = null

                // Exceptions caused by a pause or cancel are not errors. finishTask reports them
                // as paused or stopped.
                if (task.shouldPause || task.shouldStop) {
                    break
                }

                if (!isRetryableNetworkError(throwable)) {
                    terminalError = throwable
                    break
                }

                // There is no cap on the number of retries while errors stay retryable. The wait
                // grows by 1500 ms per attempt, up to 10000 ms: 1500, 3000, 4500 ... 9000, then
                // 10000 from attempt 7 on.
                attempt += 1
                task.status = "downloading"
                task.speedBytesPerSec = 0.0
                task.updatedAt = System.currentTimeMillis()

                val waitMs = (1500L * attempt).coerceAtMost(10000L)
                try {
                    notifyListenersWithState(
                        "retry",
                        task,
                        message = "اتصال شبکه قطع شد. تلاش مجدد (#$attempt)...",
                        code = "NETWORK_RETRY",
                    )
                    // An interrupt from pause or cancel ends the sleep with an exception.
                    // finishTask then sees the flag and reports paused or stopped, not the
                    // exception.
                    Thread.sleep(waitMs)
                } catch (retryError: Throwable) {
                    terminalError = retryError
                    break
                }
            }
        }

        finishTask(task, terminalError)
    }

    /**
     * The checks go pause first, then stop, then error. If none applies, no event is sent.
     * releaseTask always runs, so the worker and flags are cleared even if a listener throws.
     */
    private fun finishTask(task: TaskState, error: Throwable?) {
        try {
            if (task.shouldPause) {
                task.status = "paused"
                task.speedBytesPerSec = 0.0
                task.updatedAt = System.currentTimeMillis()
                notifyListenersWithState("paused", task)
            } else if (task.shouldStop) {
                task.status = "paused"
                task.speedBytesPerSec = 0.0
                task.updatedAt = System.currentTimeMillis()

                if (task.removeAfterStop) {
                    try {
                        File(task.destination).delete()
                    } catch (_: Throwable) {
                    }
                    tasks.remove(task.id)
                    notifyListeners("stopped", task.toSnapshot())
                } else {
                    notifyListenersWithState("paused", task)
                }
            } else if (error != null) {
                task.status = "failed"
                task.speedBytesPerSec = 0.0
                task.updatedAt = System.currentTimeMillis()

                val message = error.message
                // A message such as HTTP_404 becomes the code itself. Any other failure gets
                // DOWNLOAD_FAILED.
                val normalizedCode = if (message?.startsWith("HTTP_") == true) message else "DOWNLOAD_FAILED"
                notifyListenersWithState("error", task, message = message ?: "Download failed", code = normalizedCode)
            }
        } finally {
            releaseTask(task)
        }
    }

    /**
     * Clearing worker lets a later resume or enqueue start a new thread and lets cancel delete
     * directly. Clearing the flags lets the next run start clean. Persisting saves whatever status
     * was just set.
     */
    private fun releaseTask(task: TaskState) {
        try {
            task.connection?.disconnect()
        } catch (_: Throwable) {
        }
        task.connection = null
        task.worker = null
        task.shouldPause = false
        task.shouldStop = false
        task.removeAfterStop = false
        persistTasks()
    }

    /**
     * Entries missing id, url or destination are skipped. Malformed JSON stops the restore but
     * keeps the entries already added. No worker is started for any restored task.
     */
    private fun restoreTasks() {
        val context = appContext ?: return

        try {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_TASKS, null) ?: return
            val payload = JSONArray(raw)

            for (index in 0 until payload.length()) {
                val item = payload.optJSONObject(index) ?: continue

                val id = item.optString("id")
                val url = item.optString("url")
                val destination = item.optString("destination")

                if (id.isBlank() || url.isBlank() || destination.isBlank()) {
                    continue
                }

                val requestedDestination = item.optString("requestedDestination", destination)
                val title = item.optString("title", "Download")
                val status = item.optString("status", "paused")

                val destinationFile = File(destination)
                val persistedDownloaded = item.optLong("bytesDownloaded", 0L)
                // The file's current length is preferred because it can be ahead of the last
                // persisted count.
                val downloaded = if (destinationFile.exists()) destinationFile.length() else persistedDownloaded
                val total = item.optLong("bytesTotal", 0L)
                val updatedAt = item.optLong("updatedAt", System.currentTimeMillis())

                val restored = TaskState(
                    id = id,
                    url = url,
                    destination = destination,
                    requestedDestination = requestedDestination,
                    title = title,
                    status = status,
                    bytesDownloaded = downloaded,
                    bytesTotal = total,
                    speedBytesPerSec = 0.0,
                    updatedAt = updatedAt,
                )

                tasks[id] = restored
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Rewrites the whole list on every change, and apply() writes in the background. downloading
     * is saved as paused and speed as 0, because no worker survives the process.
     */
    private fun persistTasks() {
        val context = appContext ?: return

        try {
            val payload = JSONArray()

            tasks.values.forEach { task ->
                val item = JSONObject()
                item.put("id", task.id)
                item.put("url", task.url)
                item.put("destination", task.destination)
                item.put("requestedDestination", task.requestedDestination)
                item.put("title", task.title)
                item.put("status", if (task.status == "downloading") "paused" else task.status)
                item.put("bytesDownloaded", task.bytesDownloaded)
                item.put("bytesTotal", task.bytesTotal)
                item.put("speedBytesPerSec", 0.0)
                item.put("updatedAt", task.updatedAt)
                payload.put(item)
            }

            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_TASKS, payload.toString()).apply()
        } catch (_: Throwable) {
        }
    }

    private fun normalizeUrl(raw: String): String {
        val input = raw.trim()
        if (input.isBlank()) {
            return input
        }

        val withScheme = when {
            input.startsWith("http://") || input.startsWith("https://") -> input
            input.startsWith("//") -> "https:$input"
            else -> "https://$input"
        }

        return try {
            val uri = URI(withScheme)
            val host = uri.host ?: return withScheme
            val asciiHost = IDN.toASCII(host)

            URI(
                uri.scheme,
                uri.userInfo,
                asciiHost,
                uri.port,
                uri.path,
                uri.query,
                uri.fragment,
            ).toString()
        } catch (_: Throwable) {
            withScheme
        }
    }

    /**
     * Timeouts, unknown hosts and early end of stream always get a retry. Other I/O errors get one
     * only when their message, compared in lowercase, contains one of the listed phrases.
     * Everything else is terminal, including the HTTP_ exceptions and InterruptedException.
     */
    private fun isRetryableNetworkError(throwable: Throwable): Boolean {
        if (throwable is SocketTimeoutException || throwable is UnknownHostException || throwable is EOFException) {
            return true
        }

        if (throwable is SocketException || throwable is SSLException || throwable is IOException) {
            val message = throwable.message?.lowercase(Locale.ROOT).orEmpty()
            return listOf(
                "software caused connection abort",
                "connection abort",
                "connection reset",
                "socket closed",
                "broken pipe",
                "econnreset",
                "etimedout",
            ).any { message.contains(it) }
        }

        return false
    }

    /**
     * A path under the public Download folder is redirected to a subfolder of the app's external
     * downloads directory named after the original parent. So
     * /storage/emulated/0/Download/Shows/ep1.mp4 is written to <app downloads>/Shows/ep1.mp4, and
     * publishDownload later copies it back. Other parents are used if they are directories,
     * replaced by a sibling folder if they are files, or created if missing.
     */
    private fun resolveDestination(destinationFile: File): File {
        val parent = destinationFile.parentFile ?: return destinationFile
        val context = appContext
        val toDownloadFolder = destinationFile.absolutePath.startsWith("/storage/emulated/0/Download")

        // Files meant for the public Download folder are first written to the app's own folder
        if (toDownloadFolder && context != null) {
            val internalDownloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (internalDownloads != null) {
                // An empty parent name falls back to "downloads".
                val folderName = parent.name.ifBlank { "downloads" }
                val appDownloadsParent = File(internalDownloads, folderName)
                if (!appDownloadsParent.exists()) {
                    appDownloadsParent.mkdirs()
                }
                if (appDownloadsParent.isDirectory) {
                    return File(appDownloadsParent, destinationFile.name)
                }
            }
        }

        var resolvedParent: File = parent

        try {
            if (resolvedParent.exists() && resolvedParent.isDirectory) {
                return File(resolvedParent, destinationFile.name)
            }

            // A file is in the way of the parent folder, so the folder name gets a suffix instead:
            // name_downloads, then name_downloads_1, name_downloads_2, and so on, up to the first
            // candidate that is free or already a directory.
            if (resolvedParent.exists() && !resolvedParent.isDirectory) {
                val grandParent = resolvedParent.parentFile
                    ?: throw RuntimeException("Invalid destination parent")

                val baseName = resolvedParent.name.ifBlank { "downloads" }
                resolvedParent = File(grandParent, "${baseName}_downloads")

                var index = 1
                while (resolvedParent.exists() && !resolvedParent.isDirectory) {
                    resolvedParent = File(grandParent, "${baseName}_downloads_$index")
                    index += 1
                }

                val created = resolvedParent.exists() || resolvedParent.mkdirs()
                if (!created && !resolvedParent.isDirectory) {
                    throw RuntimeException("Cannot create fallback destination folder")
                }
            } else {
                val created = resolvedParent.mkdirs()
                if (!created && !resolvedParent.isDirectory) {
                    throw RuntimeException("Cannot create destination folder")
                }
            }
        } catch (throwable: Throwable) {
            // This catch also swallows the RuntimeExceptions thrown above. Only "No writable
            // destination folder" can reach the caller, and every other failure falls back to the
            // app's downloads root.
            val fallbackRoot = context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: throw RuntimeException("No writable destination folder")

            if (!fallbackRoot.exists()) {
                fallbackRoot.mkdirs()
            }

            if (!fallbackRoot.isDirectory) {
                throw RuntimeException("No writable destination folder")
            }

            resolvedParent = fallbackRoot
        }

        return File(resolvedParent, destinationFile.name)
    }

    private fun notifyListenersWithState(
        event: String,
        task: TaskState,
        path: String? = null,
        message: String? = null,
        code: String? = null,
    ) {
        notifyListeners(event, task.toSnapshot(), path, message, code)
    }

    /**
     * Listeners run synchronously on the calling thread, which is the download worker.
     */
    private fun notifyListeners(
        event: String,
        snapshot: TaskSnapshot,
        path: String? = null,
        message: String? = null,
        code: String? = null,
    ) {
        listeners.forEach {
            it.onEvent(event, snapshot, path, message, code)
        }
    }

    /**
     * Each volatile field is read separately, so one snapshot may mix values from slightly
     * different moments.
     */
    private fun TaskState.toSnapshot(): TaskSnapshot {
        return TaskSnapshot(
            id = id,
            url = url,
            destination = destination,
            title = title,
            status = status,
            bytesDownloaded = bytesDownloaded,
            bytesTotal = bytesTotal,
            speedBytesPerSec = speedBytesPerSec,
            updatedAt = updatedAt,
        )
    }

    /**
     * Asks the media scanner to index the finished file. A blank path is skipped and errors are
     * ignored.
     */
    private fun scanMediaFile(path: String) {
        val context = appContext ?: return
        if (path.isBlank()) {
            return
        }

        try {
            MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
        } catch (_: Throwable) {
        }
    }

    /**
     * Only tasks whose requested path is under the public Download folder are published. On any
     * failure, the source path is returned and the file stays where it was downloaded. On success,
     * task.destination is set to the published path.
     */
    private fun publishDownload(task: TaskState, sourceFile: File): String {
        val targetPath = task.requestedDestination

        if (!targetPath.startsWith("/storage/emulated/0/Download")) {
            return sourceFile.absolutePath
        }

        if (!sourceFile.exists()) {
            return sourceFile.absolutePath
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val target = File(targetPath)
            // The paths match when resolveDestination did not redirect, for example when no
            // context was set, so there is nothing to move.
            if (target.absolutePath == sourceFile.absolutePath) {
                return target.absolutePath
            }

            try {
                target.parentFile?.mkdirs()
                sourceFile.copyTo(target, overwrite = true)
                sourceFile.delete()
                task.destination = target.absolutePath
                return target.absolutePath
            } catch (_: Throwable) {
                return sourceFile.absolutePath
            }
        }

        val context = appContext ?: return sourceFile.absolutePath
        val relativePath = toRelativePath(targetPath) ?: return sourceFile.absolutePath
        val displayName = File(targetPath).name.ifBlank { sourceFile.name }
        var pendingUri: Uri? = null

        try {
            val resolver = context.contentResolver
            // Removes any earlier entry with the same folder and name before inserting the new
            // one.
            deleteMediaEntry(resolver, relativePath, displayName)

            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, displayName)
                put(MediaStore.Downloads.MIME_TYPE, guessMimeType(displayName))
                put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
                // The entry stays pending while bytes are copied in, and is cleared below once the
                // copy is done.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }

            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return sourceFile.absolutePath
            pendingUri = uri

            resolver.openOutputStream(uri, "w")?.use { output ->
                FileInputStream(sourceFile).use { input ->
                    input.copyTo(output, 64 * 1024)
                }
            } ?: throw IOException("No output stream for $uri")

            val publishedValues = ContentValues().apply {
                put(MediaStore.Downloads.IS_PENDING, 0)
            }
            resolver.update(uri, publishedValues, null, null)

            // The app-folder copy is deleted only after the entry is marked as no longer pending.
            sourceFile.delete()

            task.destination = targetPath
            return targetPath
        } catch (_: Throwable) {
            // A new entry that could not be written is removed rather than left pending.
            try {
                pendingUri?.let { context.contentResolver.delete(it, null, null) }
            } catch (_: Throwable) {
            }
            return sourceFile.absolutePath
        }
    }

    /**
     * "/storage/emulated/0/Download/Shows/ep1.mp4" gives "Download/Shows/", and
     * "/storage/emulated/0/Download/x.srt" gives "Download/". A path outside primary storage gives
     * null.
     */
    private fun toRelativePath(destinationPath: String): String? {
        val prefix = "/storage/emulated/0/"
        if (!destinationPath.startsWith(prefix)) {
            return null
        }

        val parentPath = File(destinationPath).parent ?: return Environment.DIRECTORY_DOWNLOADS
        val relative = parentPath.removePrefix(prefix).trim('/')

        return if (relative.isBlank()) {
            Environment.DIRECTORY_DOWNLOADS
        } else {
            "$relative/"
        }
    }

    /**
     * Chosen by file extension, ignoring case. Anything not listed gets the generic binary type.
     */
    private fun guessMimeType(fileName: String): String {
        val lower = fileName.lowercase(Locale.ROOT)
        return when {
            lower.endsWith(".srt") -> "application/x-subrip"
            lower.endsWith(".vtt") -> "text/vtt"
            lower.endsWith(".mp4") -> "video/mp4"
            lower.endsWith(".mkv") -> "video/x-matroska"
            else -> "application/octet-stream"
        }
    }

    /**
     * Matches the exact relative path, including its trailing slash, and the display name.
     * Failures are ignored, so publishing goes on to insert anyway.
     */
    private fun deleteMediaEntry(resolver: ContentResolver, relativePath: String, displayName: String) {
        try {
            resolver.delete(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                "${MediaStore.Downloads.RELATIVE_PATH}=? AND ${MediaStore.Downloads.DISPLAY_NAME}=?",
                arrayOf(relativePath, displayName),
            )
        } catch (_: Throwable) {
        }
    }
}

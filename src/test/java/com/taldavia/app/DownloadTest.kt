/*
 * Runs downloads end to end against FileServer on localhost: whole transfers, pause and resume
 * with a Range, stops with and without deleting, HTTP errors, dropped connections, restoring after
 * a restart, and publishing to MediaStore. Each test relaunches through Downloads.launch and
 * drives the module with command. It waits on task events heard by JS, then compares the file with
 * the server's body and the task map from getTasks. Every server is kept in servers so that close
 * shuts it after each test.
 */
package com.taldavia.app

import android.content.ContentUris
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
  private lateinit var downloads: Downloads
  private val servers = mutableListOf<FileServer>()

  private fun server(size: Int, status: Int = 200, ranges: Boolean = true, delayMs: Long = 0, dropAt: Int = -1) =
    FileServer(FileServer.bytes(size), status, ranges, delayMs, dropAt).also { servers += it }

  private fun destination(name: String) = File(AppHarness.app.filesDir, "films/new/$name")

  private fun start(id: String, url: String, file: File) =
    downloads.command { startTask(id, url, file.path, "Film $id", it) }

  /** Starts a slow 1 MB download and pauses it once bytes are on disk. */
  private fun startAndPause(id: String): Pair<FileServer, File> {
    // 64 chunks of 16 KB at 50 ms each take about 3.2 s, so the pause lands with only part of the
    // file on disk.
    val server = server(1024 * 1024, delayMs = 50)
    val file = destination("$id.mp4")
    start(id, server.url, file)
    AppHarness.waitUntil { file.length() > 0 }
    downloads.command { pauseTask(id, it) }
    downloads.waitFor(id, "paused")
    return server to file
  }

  @Before
  fun launch() {
    downloads = Downloads.launch()
  }

  @After
  fun close() {
    downloads.runner.destroy()
    servers.forEach { it.close() }
  }

  @Test
  fun startTaskDownloadsTheWholeFileAndListsItCompleted() {
    val server = server(256 * 1024, delayMs = 60)
    val file = destination("a.mp4")
    start("a", server.url, file)
    downloads.waitFor("a", "done")

    assertArrayEquals(server.body, file.readBytes())
    // 256 KB in 16 chunks at 60 ms leaves room for progress events; distinct folds their repeats
    // into one.
    assertEquals(listOf("begin", "progress", "done"), downloads.types("a").distinct())
    assertTrue(downloads.events("a").last().contains("location=${file.path}"))
    val task = downloads.task("a")
    assertEquals("completed", task["status"])
    // Byte counts come back as Doubles, 256 × 1024 = 262144.0, and the keys come back in the order
    // the map was filled.
    assertEquals(262144.0, task["bytesDownloaded"])
    assertEquals(262144.0, task["bytesTotal"])
    assertEquals(
      listOf("id", "url", "destination", "title", "status", "bytesDownloaded", "bytesTotal", "speedBytesPerSec", "updatedAt"),
      task.keys.toList(),
    )
  }

  @Test
  fun tasksAreListedNewestFirstAndASchemelessUrlIsFetchedOverHttps() {
    start("old", "localhost:1/old.mp4", destination("old.mp4"))
    downloads.waitFor("old", "error")
    start("new", "localhost:1/new.mp4", destination("new.mp4"))
    downloads.waitFor("new", "error")

    val tasks = downloads.tasks()
    assertEquals(listOf("new", "old"), tasks.map { it["id"] })
    assertEquals("https://localhost:1/old.mp4", tasks[1]["url"])
  }

  @Test
  fun pauseStopsTheTransferAndResumeContinuesWithARange() {
    val (server, file) = startAndPause("p")
    val kept = file.length()
    assertTrue(kept < server.body.size)
    assertEquals("paused", downloads.task("p")["status"])

    downloads.command { resumeTask("p", it) }
    downloads.waitFor("p", "done")
    // The resume asks for bytes from the length kept on disk onward, which the server answers with
    // 206.
    assertEquals("GET $kept-", server.requests.last())
    assertArrayEquals(server.body, file.readBytes())
  }

  @Test
  fun aRangeAnsweredWholeFailsTheTaskAndA416OnAWholeFileCompletesIt() {
    val plain = server(64 * 1024, ranges = false)
    val partial = destination("r.mp4").apply { parentFile!!.mkdirs(); writeBytes(plain.body.copyOf(1000)) }
    start("r", plain.url, partial)
    // This server ignores Range and answers 200 with the whole body, so resuming the 1000 bytes on
    // disk fails.
    downloads.waitFor("r", "error")
    assertTrue(downloads.events("r").last().contains("errorCode=RESUME_NOT_SUPPORTED"))

    val ranged = server(64 * 1024)
    val whole = destination("w.mp4").apply { writeBytes(ranged.body) }
    // The file is already at full size, so the request asks from 65536, gets 416, and the task
    // counts as completed with the file unchanged.
    start("w", ranged.url, whole)
    downloads.waitFor("w", "done")
    assertEquals("completed", downloads.task("w")["status"])
    assertArrayEquals(ranged.body, whole.readBytes())
  }

  @Test
  fun stopRemovesTheFileAndTaskOnlyWhenAskedTo() {
    val server = server(1024 * 1024, delayMs = 50)
    val kept = destination("k.mp4")
    val removed = destination("x.mp4")
    start("k", server.url, kept)
    start("x", server.url, removed)
    AppHarness.waitUntil { kept.length() > 0 && removed.length() > 0 }

    // Without deleting, k ends paused and keeps its file; with deleting, x ends stopped and both
    // its file and its task go.
    downloads.command { stopTask("k", false, it) }
    downloads.command { stopTask("x", true, it) }
    downloads.waitFor("x", "stopped")
    downloads.waitFor("k", "paused")
    assertFalse(removed.exists())
    assertTrue(kept.exists())
    assertEquals(listOf("k"), downloads.tasks().map { it["id"] })

    // With no worker running, the file and task go at once and JS hears nothing.
    val heard = downloads.events("k").size
    downloads.command { stopTask("k", true, it) }
    assertFalse(kept.exists())
    assertEquals(emptyList<Any>(), downloads.tasks())
    assertEquals(heard, downloads.events("k").size)
  }

  @Test
  fun anHttpErrorFailsTheTaskAndADroppedConnectionIsRetriedToTheEnd() {
    start("e", server(10, status = 404).url, destination("e.mp4"))
    downloads.waitFor("e", "error")
    assertTrue(downloads.events("e").last().contains("errorCode=HTTP_404"))
    assertEquals("failed", downloads.task("e")["status"])

    // The server resets the connection at the first chunk starting at or after 64 KB, that is
    // after 4 chunks. It then clears dropAt, so the retried request runs to the end.
    val server = server(256 * 1024, dropAt = 64 * 1024)
    val file = destination("d.mp4")
    start("d", server.url, file)
    downloads.waitFor("d", "done")
    assertTrue(downloads.events("d").any { it.contains("type=retry") && it.contains("errorCode=NETWORK_RETRY") })
    assertArrayEquals(server.body, file.readBytes())
  }

  @Test
  fun aRestartedProcessRestoresTasksPausedWithTheLengthOnDisk() {
    val (server, file) = startAndPause("s")
    Downloads.newProcess()
    file.appendBytes(server.body.copyOfRange(file.length().toInt(), file.length().toInt() + 1000))
    // After the simulated restart and 1000 more bytes on disk, init restores the task as paused
    // and takes bytesDownloaded from the file's length on disk.
    DownloadManager.init(AppHarness.app)
    val restored = downloads.task("s")
    assertEquals("paused", restored["status"])
    assertEquals(file.length().toDouble(), restored["bytesDownloaded"])
  }

  @Test
  fun aPublicDownloadIsWrittenPrivatelyThenPublishedThroughMediaStore() {
    val server = server(32 * 1024)
    // A path under public Download storage is written first into the app's external Download
    // directory. It is then copied into MediaStore.Downloads under relative_path Download/Films/,
    // and the private file is removed.
    val public = "/storage/emulated/0/Download/Films/pub.srt"
    downloads.command { startTask("pub", server.url, public, "Pub", it) }
    downloads.waitFor("pub", "done")

    assertTrue(downloads.events("pub").last().contains("location=$public"))
    val private = File(AppHarness.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Films/pub.srt")
    assertFalse(private.exists())
    val resolver = AppHarness.app.contentResolver
    val where = "relative_path=? AND _display_name=?"
    val entry = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf("_id"), where, arrayOf("Download/Films/", "pub.srt"), null)!!
      .use { it.moveToFirst(); ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0)) }
    assertArrayEquals(server.body, resolver.openInputStream(entry)!!.use { it.readBytes() })
    assertEquals(public, downloads.task("pub")["destination"])
  }
}

package com.taldavia.app

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** An HTTP/1.1 file server on localhost that answers one request per connection, honouring Range. */
class FileServer(
  val body: ByteArray,
  private val status: Int = 200,
  private val ranges: Boolean = true,
  private val delayMs: Long = 0,
  @Volatile private var dropAt: Int = -1,
) : Closeable {
  /**
   * Port 0 takes a free port; only loopback clients can connect.
   */
  private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  /** Method and Range of each request, e.g. "GET 4096-". */
  val requests = CopyOnWriteArrayList<String>()
  val url get() = "http://localhost:${socket.localPort}/film.mp4"

  init {
    thread(isDaemon = true) {
      while (true) {
        // close() makes accept throw, which ends this loop.
        val client = try { socket.accept() } catch (e: IOException) { break }
        thread(isDaemon = true) { serve(client) }
      }
    }
  }

  private fun serve(client: Socket) = try {
    client.use {
      val reader = client.getInputStream().bufferedReader()
      val head = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
      val range = head.firstOrNull { it.startsWith("Range:", ignoreCase = true) }?.substringAfter("bytes=")
      requests += "${head[0].substringBefore(' ')} ${range.orEmpty()}"
      // Only the range start is used: "4096-" and "4096-8191" both send from 4096. With ranges
      // off, Range is ignored and the whole body goes with 200.
      val from = if (ranges) range?.substringBefore('-')?.toInt() ?: 0 else 0
      val (code, contentRange) = when {
        status != 200 -> status to ""
        from >= body.size -> 416 to "Content-Range: bytes */${body.size}\r\n"
        from > 0 -> 206 to "Content-Range: bytes $from-${body.size - 1}/${body.size}\r\n"
        else -> 200 to ""
      }
      // Error and 416 replies carry an empty body.
      val payload = if (code < 300) body.copyOfRange(from, body.size) else ByteArray(0)
      val out = client.getOutputStream()
      out.write("HTTP/1.1 $code X\r\n${contentRange}Content-Length: ${payload.size}\r\nConnection: close\r\n\r\n".toByteArray())
      for (start in payload.indices step CHUNK) {
        // Drops at the first chunk boundary at or past dropAt, once per server: dropAt 64 KiB
        // sends four 16 KiB chunks first.
        if (dropAt in 0..start) {
          // Resets the connection mid-transfer, as a dropped network does.
          dropAt = -1
          // A zero linger makes close reset the connection instead of ending it normally.
          client.setSoLinger(true, 0)
          break
        }
        out.write(payload, start, minOf(CHUNK, payload.size - start))
        out.flush()
        Thread.sleep(delayMs)
      }
    }
  } catch (e: IOException) {
  }

  override fun close() = socket.close()

  companion object {
    const val CHUNK = 16 * 1024
    // Position-dependent bytes, so data written at a wrong offset fails the comparison.
    fun bytes(size: Int) = ByteArray(size) { (it * 31 + it / 7).toByte() }
  }
}

/** Hands each service start that Robolectric recorded to NativeDownloadService, as Android would. */
class ServiceRunner {
  private var controller: ServiceController<NativeDownloadService>? = null
  private var startId = 0
  val service get() = controller!!.get()
  val stopped get() = shadowOf(service).isStoppedBySelf

  fun deliver() {
    while (true) {
      val intent = shadowOf(AppHarness.app).nextStartedService ?: return
      // A service that stopped itself gets a new instance for the next start, as Android would;
      // startId keeps counting across instances.
      if (controller == null || stopped) {
        controller?.destroy()
        controller = Robolectric.buildService(NativeDownloadService::class.java, intent).create()
      }
      service.onStartCommand(intent, 0, ++startId)
    }
  }

  fun destroy() = controller?.destroy()
}

/** The download module as the JS side drives it, with the service running its commands. */
class Downloads {
  val runner = ServiceRunner()
  val module = AppHarness.module<NativeDownloadModule>("NativeDownloadModule")

  fun command(call: NativeDownloadModule.(RecordingPromise) -> Unit) {
    val promise = RecordingPromise()
    module.call(promise)
    // Fails before delivering if the module did not resolve true.
    check(promise.value == true) { "rejected with ${promise.code}" }
    runner.deliver()
  }

  @Suppress("UNCHECKED_CAST")
  fun tasks(): List<Map<String, Any?>> = RecordingPromise().also { module.getTasks(it) }.value as List<Map<String, Any?>>

  fun task(id: String) = tasks().single { it["id"] == id }

  /** The NativeDownloadEvent data that JS heard for the task, in order. */
  fun events(id: String) = AppHarness.jsEvents("NativeDownloadEvent").filter { "id=$id," in it }

  fun types(id: String) = events(id).map { it.substringAfter("type=").substringBefore(',') }

  fun waitFor(id: String, type: String) = AppHarness.waitUntil { type in types(id) }

  companion object {
    /** Launches the app in a new process, with none of the other tests' tasks. */
    fun launch(): Downloads {
      newProcess()
      AppHarness.launch()
      return Downloads()
    }

    /** Starts DownloadManager afresh, as a new process does; what it saved in SharedPreferences stays. */
    fun newProcess() {
      // Private static fields of DownloadManager, found by name: renaming one breaks every test
      // that launches Downloads.
      fun field(name: String) = DownloadManager::class.java.getDeclaredField(name).apply { isAccessible = true }
      (field("tasks").get(null) as MutableMap<*, *>).clear()
      (field("listeners").get(null) as MutableSet<*>).clear()
      field("appContext").set(null, null)
    }
  }
}

/*
 * Writes timestamped one-line entries to log files and rotates them, with every file operation run
 * on one background thread. write only queues work. readRecent and clear block the caller until
 * all earlier queued writes have finished. Entries logged before init go to Android's log instead.
 */
package expo.modules.photostashuploader

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// File-backed log sink for native (Kotlin) code. Lines are appended to
// photostash.log under the app's files dir; once it reaches the size limit it
// is moved to photostash.1.log, replacing the previous one.
internal object NativeLog {
  private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    .withZone(ZoneOffset.UTC)
  private const val ROTATE_AT_BYTES = 2_097_152L
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Volatile because init sets this field on a caller thread while the logging thread reads it.
   */
  @Volatile private var directory: File? = null
  private var lastTime: Instant = Instant.EPOCH

  /**
   * Only the first call sets the directory; later calls are ignored.
   */
  fun init(context: Context) {
    if (directory == null) {
      directory = File(context.applicationContext.filesDir, "logs")
    }
  }

  fun debug(message: String) = write("debug", "native", message)
  fun info(message: String) = write("info", "native", message)
  fun warn(message: String) = write("warn", "native", message)
  fun error(message: String) = write("error", "native", message)

  // Always async (fire-and-forget): the file write happens on the single
  // logging thread, so the caller never waits on it.
  fun write(level: String, source: String, message: String) {
    // Captured on the caller thread, so the stamp shows when write was called rather than when the
    // task runs.
    val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    executor.execute {
      // Keep timestamps strictly increasing even when two calls land in the
      // same millisecond.
      val adjusted = if (now.isAfter(lastTime)) now else lastTime.plusMillis(1)
      lastTime = adjusted
      val ts = formatter.format(adjusted)
      append("$ts ${level.uppercase()} [$source] ${message.replace("\n", "\\n")}\n")
    }
  }

  fun readRecent(maxBytes: Int): String {
    return executor.submit(Callable<String> {
      val dir = directory ?: return@Callable ""
      // The rotated file is read first so older lines come before newer ones.
      val files = listOf(File(dir, "photostash.1.log"), File(dir, "photostash.log")).filter { it.exists() }
      var bytes = ByteArray(0)
      for (file in files) bytes += file.readBytes()
      if (bytes.size > maxBytes) {
        // For maxBytes 100 and 250 bytes read, the last 100 bytes are kept, then the partial first
        // line is dropped. If there is no newline, the tail is kept as is.
        var tail = bytes.copyOfRange(bytes.size - maxBytes, bytes.size)
        val firstNewline = tail.indexOf('\n'.code.toByte())
        if (firstNewline >= 0) tail = tail.copyOfRange(firstNewline + 1, tail.size)
        bytes = tail
      }
      String(bytes, Charsets.UTF_8)
    }).get()
  }

  fun clear() {
    executor.submit(Runnable {
      val dir = directory ?: return@Runnable
      File(dir, "photostash.1.log").delete()
      File(dir, "photostash.log").delete()
    }).get()
  }

  private fun append(line: String) {
    val dir = directory ?: run {
      Log.w("PhotoStash", "log used before init: $line")
      return
    }
    try {
      dir.mkdirs()
      val active = File(dir, "photostash.log")
      active.appendText(line, Charsets.UTF_8)
      // The size is checked after appending, so the file can pass the limit by one line before it
      // is renamed.
      if (active.length() >= ROTATE_AT_BYTES) {
        val rotated = File(dir, "photostash.1.log")
        rotated.delete()
        active.renameTo(rotated)
      }
    } catch (e: Exception) {
      Log.e("PhotoStash", "log write failed", e)
    }
  }
}

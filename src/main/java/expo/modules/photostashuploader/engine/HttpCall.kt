/*
 * Performs one HTTP request with an optional file or byte body and turns each outcome into an
 * HttpResult instead of throwing. execute opens the connection, exchange writes the body in 64 KiB
 * chunks while polling the cancel flag, then reads the status and body, and any exception goes to
 * failed. cancel may run on another thread, where it disconnects the live connection so a blocked
 * read or write ends.
 */
package expo.modules.photostashuploader.engine

import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

/**
 * One HTTP exchange, cancellable mid-stream. A sealed response that doesn't
 * open is a transit failure, retry later.
 *
 * Bodies are either a file (streamed) or bytes. [decode] null means the
 * response bodies are plaintext JSON.
 */
internal class HttpCall(
    private val method: String,
    private val url: String,
    private val headers: Map<String, String>,
    private val bodyFile: File? = null,
    private val body: ByteArray? = null,
    private val timeoutMs: Int = 120_000,
    private val onBytesSent: (Long) -> Unit = {},
    private val connectTimeoutMs: Int = 15_000,
    private val decode: ((status: Int, sealed: ByteArray) -> ByteArray?)? = null,
) {
  // Set by exchange so that cancel on another thread can reach the connection in use; it stays set
  // after execute returns.
  @Volatile private var connection: HttpURLConnection? = null
  @Volatile var isCancelled = false
    private set

  fun cancel() {
    isCancelled = true
    connection?.disconnect()          // interrupts a blocking read
  }

  fun execute(): HttpResult {
    // A call cancelled before it starts never opens a connection.
    if (isCancelled) return HttpResult(status = 0, networkError = "cancelled", cancelled = true)
    var conn: HttpURLConnection? = null
    return try {
      conn = URL(url).openConnection() as HttpURLConnection
      exchange(conn)
    } catch (e: Exception) {
      failed(e)
    } finally {
      // Runs after both success and failure, so the connection is released even when exchange
      // throws.
      conn?.disconnect()
    }
  }

  private fun exchange(conn: HttpURLConnection): HttpResult {
    connection = conn
    conn.requestMethod = method
    conn.connectTimeout = connectTimeoutMs
    conn.readTimeout = timeoutMs
    conn.useCaches = false
    headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }

    // The file wins over the bytes; with neither, size is null and no body is written, as for a
    // GET.
    val size = bodyFile?.length() ?: body?.size?.toLong()
    if (size != null) {
      conn.doOutput = true
      // Fixed length: the body size is known up front.
      conn.setFixedLengthStreamingMode(size)
      conn.outputStream.use { out ->
        val input = bodyFile?.inputStream() ?: ByteArrayInputStream(body ?: ByteArray(0))
        input.use {
          val buffer = ByteArray(64 * 1024)
          while (true) {
            // Checked once per chunk, so a cancel stops the upload after at most one more 64 KiB
            // write.
            if (isCancelled) throw IOException("cancelled")
            val n = it.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            // Reports this chunk's byte count, not a running total.
            onBytesSent(n.toLong())
          }
        }
      }
    }

    // Statuses of 400 and above are read from errorStream, which can be null; a missing stream
    // gives an empty body.
    val status = conn.responseCode
    // readBytes inside the `use` so the stream closes before disconnect releases the socket.
    val sealed = (if (status >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() }
        ?: ByteArray(0)
    val type = conn.contentType?.substringBefore(';')?.trim()
    // Only numeric Retry-After values parse; an HTTP-date becomes null.
    val retryAfter = conn.getHeaderField("Retry-After")?.toDoubleOrNull()

    if (decode == null) {
      // No decode: the response is plain.
      val json = if (sealed.isEmpty()) null
      else runCatching { JSONObject(String(sealed)) }.getOrNull()
      return HttpResult(status, conn.getHeaderField("X-PS-Retry"), retryAfter, json, body = sealed, contentType = type)
    }
    // Compares only the media type, because any parameters after ';' were dropped above.
    if (type != "application/x-photostash-sealed") {
      // Not one of our envelopes — an infrastructure answer, not a verdict on
      // the files.
      return HttpResult(status, retry = "later", retryAfter = 30.0,
          networkError = "unsealed HTTP $status", body = sealed, contentType = type)
    }
    // A null from decode means the envelope did not open; status 0 marks this as a transit failure
    // rather than a server answer.
    val plain = decode.invoke(status, sealed)
        ?: return HttpResult(0, retry = "later", networkError = "a response that doesn't open (HTTP $status)")
    val json = if (plain.isEmpty()) null
    else runCatching { JSONObject(String(plain)) }.getOrNull()
    // A non-2xx response always gets a retry hint, defaulting to "later" when the error object has
    // none; a 2xx response gets none.
    val retry = if (status !in 200..299) json?.optJSONObject("error")?.optString("retry")?.takeIf { it.isNotEmpty() } ?: "later" else null
    return HttpResult(status, retry, retryAfter, json, body = plain, contentType = type, trusted = true)
  }

  private fun failed(e: Exception): HttpResult {
    // A cancel usually surfaces as an IOException from the disconnect, so the flag decides the
    // outcome, not the exception type.
    return if (isCancelled) HttpResult(0, networkError = "cancelled", cancelled = true)
    else {
      // These exception types mean the host could not be reached or did not answer in time; every
      // other exception leaves unreachable false.
      val unreachable = e is ConnectException
          || e is NoRouteToHostException
          || e is UnknownHostException
          || e is SocketTimeoutException
      HttpResult(0, networkError = e.toString(), unreachable = unreachable)
    }
  }
}

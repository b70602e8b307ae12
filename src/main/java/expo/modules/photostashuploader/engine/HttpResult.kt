/*
 * Holds one exchange's outcome, with computed properties that read state and error fields from the
 * parsed JSON and treat empty strings as absent.
 */
package expo.modules.photostashuploader.engine

import org.json.JSONObject

/**
 * Our JSON, the response body (the opened bytes when the response was sealed),
 * and whether it came through the sealed channel.
 */
internal data class HttpResult(
    val status: Int,
    val retry: String? = null,
    val retryAfter: Double? = null,
    val json: JSONObject? = null,
    val networkError: String? = null,
    val cancelled: Boolean = false,
    val unreachable: Boolean = false,
    val body: ByteArray? = null,
    val contentType: String? = null,
    val trusted: Boolean = false,
) {
  val ok get() = status in 200..299
  val state get() = json?.optString("state")?.takeIf { it.isNotEmpty() }
  val errorCode get() = json?.optJSONObject("error")?.optString("code")?.takeIf { it.isNotEmpty() }
  /**
   * Prefers the server's error message prefixed with the status, for example "HTTP 409: conflict",
   * then the network error, and otherwise just the status, as in "HTTP 0".
   */
  val message get() =
    json?.optJSONObject("error")?.optString("message")?.takeIf { it.isNotEmpty() }?.let { "HTTP $status: $it" }
        ?: networkError ?: "HTTP $status"
}

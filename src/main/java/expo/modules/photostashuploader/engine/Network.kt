package expo.modules.photostashuploader.engine

import java.io.File

// Request construction: each request carries a sealed empty auth token,
// request bodies are sealed, and responses are opened under the request's
// nonce.

const val SEALED_CONTENT_TYPE = "application/x-photostash-sealed"

fun relayBase(origin: String, serverId: String): String =
  origin.trimEnd('/') + "/" + serverId

internal fun ServerInfo.call(
  method: String,
  path: String,
  bodyBytes: ByteArray? = null,
  bodyFile: File? = null,
  chunkSize: Int? = null,
  timeoutMs: Int = 120_000,
  onBytesSent: (Long) -> Unit = {},
): HttpCall = signedCall(baseUrl, deviceId, key, method, path,
  bodyBytes, bodyFile, chunkSize, timeoutMs, onBytesSent)

// Builds a signed request under `key`; the response body is opened with the
// same key and the auth token's nonce.
internal fun signedCall(
  baseUrl: String,
  deviceId: String,
  key: ByteArray,
  method: String,
  path: String,
  bodyBytes: ByteArray? = null,
  bodyFile: File? = null,
  chunkSize: Int? = null,
  timeoutMs: Int = 120_000,
  onBytesSent: (Long) -> Unit = {},
): HttpCall {
  // Auth: empty body sealed under the request's own nonce.
  val auth = PsCrypto.seal(
    key,
    ByteArray(0),
    PsCrypto.Aad.auth(deviceId, method, path),
  )
  val nonceHex = auth.copyOfRange(0, 12).toHex()
  val headers = mutableMapOf("X-PS-Device" to deviceId, "X-PS-Auth" to auth.toHex())

  val body = if (bodyBytes != null) {
    PsCrypto.seal(key, bodyBytes, PsCrypto.Aad.request(deviceId, method, path))
  } else {
    null
  }
  val isSealedBody = body != null || bodyFile != null
  if (isSealedBody) headers["Content-Type"] = SEALED_CONTENT_TYPE
  if (chunkSize != null) headers["X-PS-Chunk-Size"] = chunkSize.toString()

  return HttpCall(
    method = method,
    url = baseUrl + path,
    headers = headers,
    bodyFile = bodyFile,
    body = body,
    timeoutMs = timeoutMs,
    onBytesSent = onBytesSent,
    decode = { status, data ->
      PsCrypto.open(key, data, PsCrypto.Aad.response(deviceId, method, path, status, nonceHex))
    },
  )
}

/*
 * A stand-in for the desktop program and its relay, written from the app's own calls (the engine
 * sources under src/main/java), so the phone side can be run against something real on this
 * machine. It runs on the plain JVM with the JDK's HttpServer, bound to 127.0.0.1 only, and seals
 * and opens with the project's own PsCrypto.
 *
 * One server answers both roles:
 *  - the desktop at `/v2/...`: discovery (`GET /v2/server`), pairing (`POST /v2/pair`) and the
 *    signed, sealed calls of a paired phone (see [DesktopStandIn.signed]);
 *  - the relay: `POST /v1/codes/claim` hands out the QR payload registered for a six-digit code,
 *    once, and `/{serverId}/...` forwards a phone's requests to the desktop, here by dispatching
 *    them in-process with the path after the prefix.
 *
 * A pairing from a scanned QR payload is allowed at once; one made with a typed code waits for
 * Allow on the desktop (answered as pairing_pending), as the app expects: [DesktopStandIn.allow],
 * or `allow` typed into the running program.
 *
 * Run: `main PORT DATA_FOLDER` (port 0 = any free one); it prints the port, the folder, a QR
 * payload and a six-digit pairing code.
 */
package stubs.desktop

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import expo.modules.photostashuploader.engine.PsCrypto
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The header that carries a signed call's auth token: an empty body sealed under Aad.auth. */
const val AUTH_HEADER = "X-PS-Auth"

/** The relay's base for one desktop: requests under it reach that desktop with the rest of the path. */
fun standInRelayBase(origin: String, serverId: String): String = origin.trimEnd('/') + "/" + serverId

private const val SEALED = "application/x-photostash-sealed"
private const val DESKTOP_NAME = "Desktop stand-in"
private val ID = Regex("[0-9A-Za-z_-]{1,128}")

class DesktopStandIn(val dataDir: File, private val requestedPort: Int = 0, val chunkSize: Int = 16 * 1024 * 1024) {
  private val lib = StandInLibrary(dataDir)
  val serverId: String
  val publicKeyHex: String
  private val privateKey: ECPrivateKey
  private var server: HttpServer? = null
  private var threads: ExecutorService? = null

  /** A pairing token from a QR payload, and the phone key that used it. */
  private class Token(val viaCode: Boolean) {
    var usedBy: String? = null
  }

  private val tokens = HashMap<String, Token>()
  private val codes = HashMap<String, String>()

  private class Reply(val status: Int, val body: ByteArray, val type: String, val retry: String? = null)

  init {
    synchronized(lib) {
      if (!lib.index.has("private_key")) {
        val pair = PsCrypto.generateKeyPair()
        lib.index.put("server_id", randomHex(16)).put("private_key", hex(PsCrypto.privateBytes(pair.private as ECPrivateKey)))
          .put("public_key", PsCrypto.publicKeyHex(pair.public as ECPublicKey))
        lib.save()
      }
      serverId = lib.index.getString("server_id")
      publicKeyHex = lib.index.getString("public_key")
      privateKey = PsCrypto.privateKey(unhex(lib.index.getString("private_key"))!!)
    }
  }

  val port: Int get() = server?.address?.port ?: error("the stand-in isn't started")
  val baseUrl: String get() = "http://127.0.0.1:$port"
  /** Where the relay reaches this desktop. */
  val relayBaseUrl: String get() = standInRelayBase(baseUrl, serverId)
  /** Stored files, each named by the SHA-256 of its bytes. */
  val storedFilesDir: File get() = lib.filesDir
  /** The phones' shipped logs, one `{deviceId}.log` each. */
  val phoneLogsDir: File get() = lib.logsDir

  fun start(): DesktopStandIn {
    check(server == null) { "already started" }
    val pool = Executors.newCachedThreadPool { r -> Thread(r, "desktop-stand-in").apply { isDaemon = true } }
    server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0).apply {
      executor = pool
      createContext("/") { handle(it) }
      start()
    }
    threads = pool
    return this
  }

  fun stop() {
    server?.stop(0)
    threads?.shutdownNow()
    server = null
    threads = null
  }

  /** A fresh QR payload (JSON text) with a new one-use pairing token. */
  fun qrPayload(): String = newPayload(viaCode = false)

  /** Registers a fresh payload at the relay under a new six-digit code, and returns the code. */
  fun newSixDigitCode(): String {
    val payload = newPayload(viaCode = true)
    synchronized(lib) {
      var code = randomCode()
      while (code in codes) code = randomCode()
      codes[code] = payload
      return code
    }
  }

  private fun newPayload(viaCode: Boolean): String {
    val token = randomHex(16)
    synchronized(lib) { tokens[token] = Token(viaCode) }
    return JSONObject().put("ps", 2).put("id", serverId).put("k", publicKeyHex).put("t", token)
      .put("a", JSONArray().put("127.0.0.1:$port")).put("r", baseUrl).toString()
  }

  /** Allows a phone that paired with a code. */
  fun allow(deviceId: String) = synchronized(lib) {
    lib.device(deviceId)?.put("pending", false)
    lib.save()
  }

  /** Allows every phone still waiting, and returns their device ids. */
  fun allowPending(): List<String> = synchronized(lib) {
    lib.deviceIds().filter { lib.device(it)?.optBoolean("pending") == true }.onEach { allow(it) }
  }

  /** A copy of the JSON index: devices, uploads, assets, albums and the change sequence. */
  fun snapshot(): JSONObject = synchronized(lib) { JSONObject(lib.index.toString()) }

  // ----- HTTP -----

  private fun handle(ex: HttpExchange) {
    try {
      val body = ex.requestBody.use { it.readBytes() }
      send(ex, route(ex.requestMethod, ex.requestURI.rawPath, ex.requestHeaders, body))
    } catch (e: Exception) {
      runCatching { send(ex, plainError(500, "internal", e.toString(), "later")) }
    } finally {
      ex.close()
    }
  }

  private fun send(ex: HttpExchange, reply: Reply) {
    ex.responseHeaders.set("Content-Type", reply.type)
    reply.retry?.let {
      ex.responseHeaders.set("X-PS-Retry", it)
      if (it == "later") ex.responseHeaders.set("Retry-After", "5")
    }
    ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
    if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
  }

  private fun errorJson(code: String, message: String, retry: String) =
    JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("retry", retry))

  private fun plain(status: Int, json: JSONObject) = Reply(status, json.toString().toByteArray(), "application/json")

  private fun plainError(status: Int, code: String, message: String, retry: String = "never") =
    Reply(status, errorJson(code, message, retry).toString().toByteArray(), "application/json", retry)

  private fun route(method: String, path: String, headers: Headers, body: ByteArray): Reply {
    if (method == "POST" && path == "/v1/codes/claim") return claim(body)
    val relayed = Regex("/([^/]+)(/v2/.*)").matchEntire(path)
    if (relayed != null) {
      if (relayed.groupValues[1] != serverId) return plainError(503, "desktop_offline", "That desktop isn't connected to the relay.", "later")
      return desktop(method, relayed.groupValues[2], headers, body)
    }
    return desktop(method, path, headers, body)
  }

  /** The relay: a code's payload, once. */
  private fun claim(body: ByteArray): Reply {
    val code = try { JSONObject(String(body)).optString("code") } catch (_: JSONException) { "" }
    val payload = synchronized(lib) { codes.remove(code) }
      ?: return plainError(404, "unknown_code", "That code is wrong, already used or expired.")
    return plain(200, JSONObject().put("qr", JSONObject(payload)))
  }

  private fun desktop(method: String, path: String, headers: Headers, body: ByteArray): Reply = when {
    method == "GET" && path == "/v2/server" ->
      plain(200, JSONObject().put("server_id", serverId).put("public_key", publicKeyHex).put("name", DESKTOP_NAME))
    method == "POST" && path == "/v2/pair" -> pair(headers, body)
    else -> signed(method, path, headers, body)
  }

  /**
   * The request is sealed under a key agreed between the phone key in X-PS-Pair-Key and this
   * desktop's; the answer is sealed under the same key, bound to the status.
   */
  private fun pair(headers: Headers, body: ByteArray): Reply {
    val phone = headers.getFirst("X-PS-Pair-Key").orEmpty()
    val shared = PsCrypto.parsePublicKey(phone)?.let { PsCrypto.sharedSecret(privateKey, phone) }
      ?: return plainError(400, "bad_pair_key", "X-PS-Pair-Key isn't a P-256 public key.")
    val pairKey = PsCrypto.pairKey(shared, serverId)
    val request = PsCrypto.open(pairKey, body, PsCrypto.Aad.pair(phone))
      ?.let { try { JSONObject(String(it)) } catch (_: JSONException) { null } }
      ?: return plainError(400, "unreadable_pair", "The pairing request doesn't open with this desktop's key.")
    fun answer(status: Int, json: JSONObject) =
      Reply(status, PsCrypto.seal(pairKey, json.toString().toByteArray(), PsCrypto.Aad.pairResponse(phone, status)), SEALED)
    synchronized(lib) {
      // A token is used once; the same phone key retrying the same token is the same pairing.
      val token = tokens[request.optString("token")]
      if (token == null || (token.usedBy != null && token.usedBy != phone)) {
        return answer(403, errorJson("pairing_refused", "This code was already used or has expired.", "never"))
      }
      token.usedBy = phone
      val name = request.optString("name").take(64).ifBlank { "phone" }
      val (device, replaced) = lib.pair(name, request.optString("platform"), token.viaCode) { PsCrypto.deviceKey(shared, serverId, it) }
      lib.save()
      return answer(200, JSONObject().put("server_id", serverId).put("device_id", device.getString("device_id"))
        .put("desktop_name", DESKTOP_NAME).put("replaced", replaced).put("pending", token.viaCode))
    }
  }

  /**
   * A paired phone's call: X-PS-Device names it, and the [AUTH_HEADER] token must open under its key
   * for this method and path (401, unsealed, when it doesn't). The answer is sealed under the same
   * key for this method, path, status and the token's nonce.
   */
  private fun signed(method: String, path: String, headers: Headers, body: ByteArray): Reply {
    val deviceId = headers.getFirst("X-PS-Device").orEmpty()
    val device = synchronized(lib) { lib.device(deviceId)?.let { JSONObject(it.toString()) } }
      ?: return plainError(401, "unknown_device", "This phone isn't paired with this desktop.")
    val key = unhex(device.optString("key"))!!
    val auth = headers.getFirst(AUTH_HEADER)?.let(::unhex)
    if (auth == null || PsCrypto.open(key, auth, PsCrypto.Aad.auth(deviceId, method, path)) == null) {
      return plainError(401, "bad_auth", "The request's auth token doesn't open.")
    }
    val nonceHex = hex(auth.copyOfRange(0, 12))
    var retry: String? = null
    val (status, answer) = try {
      if (device.optBoolean("pending")) throw Refusal(403, "pairing_pending", "Allow this phone on the desktop first.", "later")
      200 to api(method, path, headers, body, deviceId, key)
    } catch (r: Refusal) {
      retry = r.retry
      r.status to errorJson(r.code, r.message.orEmpty(), r.retry).toString().toByteArray()
    }
    val sealed = PsCrypto.seal(key, answer, PsCrypto.Aad.response(deviceId, method, path, status, nonceHex))
    return Reply(status, sealed, SEALED, retry)
  }

  private fun <T> locked(save: Boolean = true, work: () -> T): T = synchronized(lib) { work().also { if (save) lib.save() } }

  private fun api(method: String, path: String, headers: Headers, body: ByteArray, deviceId: String, key: ByteArray): ByteArray {
    val s = path.removePrefix("/").split("/")
    fun at(m: String, vararg p: String) =
      method == m && p.size == s.size && p.indices.all { if (p[it] == "*") ID.matches(s[it]) else p[it] == s[it] }
    fun opened() = PsCrypto.open(key, body, PsCrypto.Aad.request(deviceId, method, path))
      ?: throw Refusal(400, "unreadable_body", "The request body doesn't open.", "now")
    fun json() = try { JSONObject(String(opened())) } catch (_: JSONException) {
      throw Refusal(400, "bad_json", "The request body isn't a JSON object.", "never")
    }
    fun keys() = json().optJSONArray("asset_keys").strings()
    fun number(segment: String) = segment.toIntOrNull() ?: throw Refusal(404, "not_found", "No $method $path here.", "never")

    val out: Any = when {
      at("GET", "v2", "info") -> JSONObject().put("server_id", serverId).put("name", DESKTOP_NAME).put("device_id", deviceId)
        .put("relay", baseUrl).put("chunk_size", JSONObject().put("default", chunkSize))
        .put("library", JSONObject().put("available", lib.filesDir.isDirectory))
      at("PUT", "v2", "assets", "*") -> json().let { locked { lib.putManifest(deviceId, s[2], it) } }
      at("PUT", "v2", "assets", "*", "derived", "*") -> opened().let { locked { lib.putDerived(s[2], s[4], it) } }
      at("POST", "v2", "assets", "status") -> keys().let { locked(save = false) { lib.status(it) } }
      at("POST", "v2", "assets", "freed") -> keys().let { locked { lib.freed(it) } }
      at("PUT", "v2", "uploads", "*", "chunks", "*") -> {
        val size = headers.getFirst("X-PS-Chunk-Size")?.toIntOrNull()?.takeIf { it > 0 }
          ?: throw Refusal(400, "no_chunk_size", "A chunk names its chunk size in X-PS-Chunk-Size.", "never")
        val index = number(s[4])
        val chunk = PsCrypto.open(key, body, PsCrypto.Aad.chunk(deviceId, s[2], index, size))
          ?: throw Refusal(422, "chunk_unreadable", "Chunk $index doesn't open.", "now")
        if (chunk.size > size) throw Refusal(422, "chunk_too_big", "Chunk $index is over the chunk size.", "restart")
        locked { lib.putChunk(deviceId, s[2], index, size, chunk) }
      }
      at("PUT", "v2", "uploads", "*", "seal") -> json().let { locked { lib.seal(deviceId, s[2], it) } }
      at("GET", "v2", "uploads", "*") -> locked(save = false) { lib.upload(s[2]) }
      at("POST", "v2", "library", "changes") ->
        json().let { locked(save = false) { lib.changes(it.optLong("since"), it.optInt("limit", 2000)) } }
      at("PUT", "v2", "library", "albums", "*") -> json().let { locked { lib.putAlbum(s[3], it) } }
      at("POST", "v2", "library", "albums", "*", "items") -> json().let { locked { lib.changeAlbum(s[3], it) } }
      at("POST", "v2", "library", "thumbs") -> keys().let { locked(save = false) { lib.thumbs(it) } }
      at("GET", "v2", "library", "assets", "*", "preview") -> locked(save = false) { lib.preview(s[3]) }
      at("GET", "v2", "library", "assets", "*", "files", "*", "pieces", "*") ->
        locked(save = false) { lib.piece(s[3], number(s[5]), number(s[7])) }
      at("PUT", "v2", "verifications", "*") -> keys().let { locked(save = false) { lib.startVerification(s[2], it) } }
      at("GET", "v2", "verifications", "*") -> locked(save = false) { lib.verification(s[2]) }
      at("POST", "v2", "verifications", "*", "cancel") -> locked(save = false) { lib.cancelVerification(s[2]) }
      at("POST", "v2", "debug", "logs") -> opened().let { locked(save = false) { lib.appendLog(deviceId, it) } }
      else -> throw Refusal(404, "not_found", "No $method $path here.", "never")
    }
    return if (out is ByteArray) out else out.toString().toByteArray()
  }
}

fun main(args: Array<String>) {
  if (args.size != 2 || args[0].toIntOrNull() == null) {
    System.err.println("usage: DesktopStandIn PORT DATA_FOLDER   (port 0 = any free one)")
    exitProcess(2)
  }
  val desktop = DesktopStandIn(File(args[1]), args[0].toInt()).start()
  println("port: ${desktop.port}")
  println("data folder: ${desktop.dataDir.absolutePath}")
  println("QR payload: ${desktop.qrPayload()}")
  println("pairing code: ${desktop.newSixDigitCode()}")
  println("type 'allow' to allow phones that paired with a code, 'code' for another code, 'qr' for another QR payload")
  while (true) {
    when (readlnOrNull()?.trim() ?: break) {
      "allow" -> desktop.allowPending().forEach { println("allowed $it") }
      "code" -> println("pairing code: ${desktop.newSixDigitCode()}")
      "qr" -> println("QR payload: ${desktop.qrPayload()}")
    }
  }
  // With no input left, serve until stopped.
  Thread.currentThread().join()
}

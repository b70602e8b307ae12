/*
 * What the desktop stand-in keeps, in its data folder: one JSON index (identity, paired devices,
 * uploads, assets with their files and derived images, albums and the change sequence), the stored
 * files named by their SHA-256, the chunks of uploads still open, the derived JPEGs and the phones'
 * logs. Verification tickets live in memory only, as a restarted desktop forgets them. Callers
 * hold the lock (synchronized on this object) around every call but the verification thread's.
 */
package stubs.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Pieces of a stored file are served in this size, as the app reads them. */
internal const val PIECE_BYTES = 8L * 1024 * 1024

/** How long a verification vouches for what it checked. */
private const val VALID_FOR_S = 600

/** A refusal, answered as {error:{code, message, retry}}. */
internal class Refusal(val status: Int, val code: String, message: String, val retry: String) : Exception(message)

internal class StandInLibrary(val dir: File) {
  val filesDir = File(dir, "files")
  val logsDir = File(dir, "phone-logs")
  private val uploadsDir = File(dir, "uploads")
  private val derivedDir = File(dir, "derived")
  private val indexFile = File(dir, "index.json")
  val index: JSONObject = if (indexFile.exists()) JSONObject(indexFile.readText()) else JSONObject()

  private class Ticket(val json: JSONObject) {
    @Volatile var cancelled = false
  }

  private val tickets = HashMap<String, Ticket>()

  init {
    listOf(filesDir, logsDir, uploadsDir, derivedDir).forEach { it.mkdirs() }
    for (name in listOf("devices", "uploads", "assets", "albums")) if (!index.has(name)) index.put(name, JSONObject())
    if (!index.has("epoch")) index.put("epoch", randomHex(8))
  }

  private val devices get() = index.getJSONObject("devices")
  private val uploads get() = index.getJSONObject("uploads")
  private val assets get() = index.getJSONObject("assets")
  private val albums get() = index.getJSONObject("albums")

  fun save() {
    val tmp = File(dir, "index.json.tmp")
    tmp.writeText(index.toString(1))
    Files.move(tmp.toPath(), indexFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }

  private fun nextSeq(): Long = (index.optLong("seq") + 1).also { index.put("seq", it) }

  // ----- devices -----

  fun device(id: String): JSONObject? = devices.optJSONObject(id)

  fun deviceIds(): List<String> = devices.keys().asSequence().toList()

  /**
   * Pairs a phone. One already paired under the same name and platform is an earlier install: it
   * keeps its device id (so its asset keys stay the same) and gets the new key.
   */
  fun pair(name: String, platform: String, pending: Boolean, keyFor: (String) -> ByteArray): Pair<JSONObject, Boolean> {
    val earlier = devices.children().firstOrNull { it.optString("name") == name && it.optString("platform") == platform }
    val id = earlier?.optString("device_id") ?: randomHex(16)
    val device = JSONObject().put("device_id", id).put("name", name).put("platform", platform)
      .put("key", hex(keyFor(id))).put("pending", pending).put("paired_at", now())
    devices.put(id, device)
    return device to (earlier != null)
  }

  // ----- uploads -----

  private fun chunkDir(id: String) = File(uploadsDir, id)

  private fun openUpload(deviceId: String, id: String): JSONObject =
    uploads.optJSONObject(id) ?: JSONObject().put("upload_id", id).put("device_id", deviceId).put("state", "receiving")
      .also { uploads.put(id, it) }

  fun putChunk(deviceId: String, id: String, index: Int, chunkSize: Int, plain: ByteArray): JSONObject {
    val u = openUpload(deviceId, id)
    when (u.getString("state")) {
      "verified" -> return uploadView(u)
      "failed" -> throw Refusal(409, "upload_failed", "This upload failed its check; start it over.", "restart")
      "sealed" -> if (index >= u.getInt("chunk_count") || chunkSize != u.getInt("chunk_size")) {
        throw Refusal(409, "chunk_mismatch", "Chunk $index doesn't fit the sealed upload.", "restart")
      }
    }
    val dir = chunkDir(id).apply { mkdirs() }
    val tmp = File(dir, "$index.tmp")
    tmp.writeBytes(plain)
    Files.move(tmp.toPath(), File(dir, "$index").toPath(), StandardCopyOption.REPLACE_EXISTING)
    finish(u)
    return uploadView(u)
  }

  fun seal(deviceId: String, id: String, body: JSONObject): JSONObject {
    val size = body.optLong("size", -1)
    val chunkSize = body.optInt("chunk_size", 0)
    val count = body.optInt("chunk_count", -1)
    val sha = body.optString("sha256")
    if (size < 0 || chunkSize <= 0 || count < 0 || !isSha(sha)) {
      throw Refusal(400, "bad_seal", "A seal names size, chunk_size, chunk_count and sha256.", "never")
    }
    val u = openUpload(deviceId, id)
    if (u.getString("state") in listOf("verified", "failed")) return uploadView(u)
    u.put("state", "sealed").put("size", size).put("chunk_size", chunkSize).put("chunk_count", count).put("sha256", sha)
    finish(u)
    return uploadView(u)
  }

  fun upload(id: String): JSONObject =
    uploads.optJSONObject(id)?.let(::uploadView) ?: throw Refusal(404, "unknown_upload", "No upload $id here.", "restart")

  private fun uploadView(u: JSONObject): JSONObject {
    val received = chunkDir(u.getString("upload_id")).listFiles { f -> f.name.all(Char::isDigit) }?.size ?: 0
    return JSONObject(u.toString()).put("received", received)
  }

  /** Once sealed and every chunk is in: assembles the file and keeps it only if size and hash match. */
  private fun finish(u: JSONObject) {
    if (u.getString("state") != "sealed") return
    val dir = chunkDir(u.getString("upload_id"))
    val parts = (0 until u.getInt("chunk_count")).map { File(dir, "$it") }
    if (!parts.all(File::isFile)) return
    dir.mkdirs()
    val whole = File(dir, "whole.tmp")
    val digest = MessageDigest.getInstance("SHA-256")
    whole.outputStream().use { out ->
      for (part in parts) part.readBytes().let { digest.update(it); out.write(it) }
    }
    val sha = hex(digest.digest())
    val failure = when {
      whole.length() != u.getLong("size") -> "size_mismatch" to "${whole.length()} bytes came, the seal says ${u.getLong("size")}"
      sha != u.getString("sha256") -> "checksum_mismatch" to "the bytes that came hash to $sha"
      else -> null
    }
    if (failure == null) {
      val target = File(filesDir, sha)
      if (target.isFile) whole.delete() else Files.move(whole.toPath(), target.toPath())
      u.put("state", "verified").put("verified_at", now())
      for (a in assets.children()) if (resources(a).any { it.optString("sha256") == sha }) a.put("seq", nextSeq())
    } else {
      u.put("state", "failed").put("failure", JSONObject().put("code", failure.first).put("message", failure.second))
    }
    dir.deleteRecursively()
  }

  // ----- assets -----

  private fun resources(a: JSONObject): List<JSONObject> = a.optJSONArray("resources").objects()

  private fun held(r: JSONObject): Boolean {
    val sha = r.optString("sha256")
    return isSha(sha) && File(filesDir, sha).let { it.isFile && it.length() == r.optLong("size", -1) }
  }

  private fun state(a: JSONObject) = if (resources(a).all(::held)) "stored" else "pending"

  fun putManifest(deviceId: String, key: String, m: JSONObject): JSONObject {
    val resources = m.optJSONArray("resources") ?: throw Refusal(400, "bad_manifest", "A manifest lists its resources.", "never")
    val earlier = assets.optJSONObject(key)
    val asset = JSONObject().put("asset_key", key).put("device_id", deviceId)
      .put("local_id", m.opt("local_id") ?: JSONObject.NULL)
      .put("media_type", m.optString("media_type", "photo"))
      .put("captured_at", m.opt("captured_at") ?: JSONObject.NULL)
      .put("modified_at", m.opt("modified_at") ?: JSONObject.NULL)
      .put("resources", resources)
      .put("platform", m.opt("platform") ?: JSONObject.NULL)
      .put("received_at", earlier?.optString("received_at") ?: now())
      .put("derived", earlier?.optJSONObject("derived") ?: JSONObject())
      .put("freed", earlier?.optBoolean("freed") ?: false)
      .put("seq", nextSeq())
    assets.put(key, asset)
    return JSONObject().put("asset_key", key).put("state", state(asset))
  }

  fun status(keys: List<String>): JSONObject {
    val out = JSONObject()
    for (key in keys) {
      val a = assets.optJSONObject(key) ?: continue
      val listed = JSONArray()
      for (r in resources(a)) listed.put(JSONObject(r.toString()).put("state", if (held(r)) "stored" else "missing"))
      out.put(key, JSONObject().put("state", state(a)).put("modified_at", a.opt("modified_at"))
        .put("resources", listed).put("derived", a.getJSONObject("derived")).put("freed", a.optBoolean("freed")))
    }
    return JSONObject().put("assets", out)
  }

  fun freed(keys: List<String>): JSONObject {
    var n = 0
    for (key in keys) {
      val a = assets.optJSONObject(key)?.takeIf { !it.optBoolean("freed") } ?: continue
      a.put("freed", true).put("freed_at", now()).put("seq", nextSeq())
      n++
    }
    return JSONObject().put("freed", n)
  }

  private fun derivedFile(key: String, kind: String) = File(derivedDir, "$key.$kind.jpg")

  /** [pack] is `uint32 BE length | JSON {modified_at, source_sha256, width, height} | JPEG`. */
  fun putDerived(key: String, kind: String, pack: ByteArray): JSONObject {
    if (kind != "thumb" && kind != "preview") throw Refusal(400, "bad_kind", "No derived kind $kind.", "never")
    val a = assets.optJSONObject(key) ?: throw Refusal(404, "unknown_asset", "No asset $key here.", "never")
    val (header, jpeg) = unpack(pack) ?: throw Refusal(400, "bad_pack", "The derived image isn't a length, JSON and JPEG.", "never")
    derivedFile(key, kind).writeBytes(jpeg)
    a.getJSONObject("derived").put(kind, header)
    a.put("seq", nextSeq())
    return JSONObject().put("asset_key", key).put("kind", kind).put("state", "stored")
  }

  // ----- the library as the phone browses it -----

  /** Assets whose every file is stored, and albums, changed after [since], in sequence order. */
  fun changes(since: Long, limit: Int): JSONObject {
    val entries = (assets.children().filter { it.optLong("seq") > since && state(it) == "stored" }.map { it.optLong("seq") to feedAsset(it) } +
      albums.children().filter { it.optLong("seq") > since }.map { it.optLong("seq") to JSONObject(it.toString()) })
      .sortedBy { it.first }
    val page = entries.take(limit.coerceIn(1, 10_000))
    val (pageAssets, pageAlbums) = page.map { it.second }.partition { it.has("asset_key") }
    return JSONObject().put("epoch", index.getString("epoch")).put("next", page.lastOrNull()?.first ?: since)
      .put("more", entries.size > page.size).put("assets", JSONArray(pageAssets)).put("albums", JSONArray(pageAlbums))
  }

  private fun feedAsset(a: JSONObject): JSONObject {
    val android = a.optJSONObject("platform")?.optJSONObject("android")
    val derived = a.getJSONObject("derived")
    val deviceId = a.optString("device_id")
    val files = JSONArray()
    resources(a).forEachIndexed { n, r -> files.put(JSONObject(r.toString()).put("n", n)) }
    return JSONObject().put("asset_key", a.getString("asset_key")).put("seq", a.optLong("seq"))
      .put("media_type", a.optString("media_type", "photo"))
      .put("captured_at", a.opt("captured_at"))
      .put("sort_at", listOf("captured_at", "modified_at", "received_at").firstNotNullOfOrNull { a.str(it) } ?: JSONObject.NULL)
      .put("pixel_width", android?.opt("pixel_width") ?: JSONObject.NULL)
      .put("pixel_height", android?.opt("pixel_height") ?: JSONObject.NULL)
      .put("duration_s", android?.takeIf { it.has("duration_ms") }?.let { it.optLong("duration_ms") / 1000.0 } ?: JSONObject.NULL)
      .put("device", JSONObject().put("device_id", deviceId).put("name", device(deviceId)?.optString("name") ?: JSONObject.NULL))
      .put("derived", JSONObject().put("thumb", derived.has("thumb")).put("preview", derived.has("preview")))
      .put("files", files)
      .put("screenshot", android?.optString("relative_path").orEmpty().contains("screenshot", ignoreCase = true))
      .put("freed", a.optBoolean("freed"))
  }

  fun putAlbum(id: String, body: JSONObject): JSONObject {
    val name = body.optString("name").takeIf { it.isNotBlank() } ?: throw Refusal(400, "bad_album", "An album needs a name.", "never")
    val items = body.optJSONArray("items").strings().distinct()
    albums.put(id, JSONObject().put("album_id", id).put("name", name).put("cover", JSONObject.NULL)
      .put("items", JSONArray(items)).put("deleted", false).put("seq", nextSeq()))
    return JSONObject().put("album_id", id).put("items", items.size)
  }

  fun changeAlbum(id: String, body: JSONObject): JSONObject {
    val album = albums.optJSONObject(id) ?: throw Refusal(404, "unknown_album", "No album $id here.", "never")
    val items = album.optJSONArray("items").strings().toMutableList()
    val added = body.optJSONArray("add").strings().distinct().count { it !in items && items.add(it) }
    val removed = body.optJSONArray("remove").strings().distinct().count { items.remove(it) }
    if (added + removed > 0) album.put("items", JSONArray(items)).put("seq", nextSeq())
    return JSONObject().put("album_id", id).put("added", added).put("removed", removed)
  }

  /** The stored thumbnails of [keys], one after another after a JSON header that says where each is. */
  fun thumbs(keys: List<String>): ByteArray {
    val items = JSONArray()
    val bytes = ByteArrayOutputStream()
    for (key in keys.distinct()) {
      val file = derivedFile(key, "thumb")
      if (assets.optJSONObject(key)?.getJSONObject("derived")?.has("thumb") != true || !file.isFile) continue
      val jpeg = file.readBytes()
      items.put(JSONObject().put("asset_key", key).put("offset", bytes.size()).put("length", jpeg.size))
      bytes.write(jpeg)
    }
    return pack(JSONObject().put("items", items).put("later", JSONArray()), bytes.toByteArray())
  }

  fun preview(key: String): ByteArray {
    val header = assets.optJSONObject(key)?.getJSONObject("derived")?.optJSONObject("preview")
    val file = derivedFile(key, "preview")
    if (header == null || !file.isFile) throw Refusal(404, "no_preview", "No preview of $key here.", "never")
    return pack(JSONObject(header.toString()).put("asset_key", key), file.readBytes())
  }

  /** Piece [p] of file [n] of the asset: its bytes from p × 8 MiB, read from the stored file. */
  fun piece(key: String, n: Int, p: Int): ByteArray {
    val r = assets.optJSONObject(key)?.let(::resources)?.getOrNull(n)
    if (r == null || !held(r)) throw Refusal(404, "no_file", "File $n of $key isn't stored here.", "never")
    val size = r.getLong("size")
    val start = p * PIECE_BYTES
    if (p < 0 || start >= size) throw Refusal(404, "no_piece", "File $n of $key has no piece $p.", "never")
    val bytes = ByteArray(minOf(PIECE_BYTES, size - start).toInt())
    RandomAccessFile(File(filesDir, r.getString("sha256")), "r").use { it.seek(start); it.readFully(bytes) }
    return bytes
  }

  fun appendLog(deviceId: String, text: ByteArray): JSONObject {
    File(logsDir, "$deviceId.log").appendBytes(text)
    return JSONObject().put("bytes", text.size)
  }

  // ----- verifications -----

  /** Starts checking [keys] against the stored files, on a thread of its own; a known id is answered as it stands. */
  fun startVerification(id: String, keys: List<String>): JSONObject {
    tickets[id]?.let { return view(it) }
    val wanted = keys.distinct().map { key -> key to assets.optJSONObject(key)?.let { a -> resources(a).map { JSONObject(it.toString()) } } }
    val total = wanted.sumOf { (_, rs) -> rs.orEmpty().sumOf { it.optLong("size") } }
    val ticket = Ticket(JSONObject().put("verification_id", id).put("state", "running").put("checked_bytes", 0L)
      .put("total_bytes", total).put("valid_for_s", VALID_FOR_S).put("results", JSONObject()))
    tickets[id] = ticket
    thread(isDaemon = true, name = "verification-$id") { verify(ticket, wanted) }
    return view(ticket)
  }

  fun verification(id: String): JSONObject = view(ticket(id))

  fun cancelVerification(id: String): JSONObject {
    val t = ticket(id)
    t.cancelled = true
    synchronized(t) { if (t.json.optString("state") == "running") t.json.put("state", "cancelled") }
    return view(t)
  }

  private fun ticket(id: String) = tickets[id] ?: throw Refusal(404, "unknown_verification", "No verification $id here.", "never")

  private fun view(t: Ticket) = synchronized(t) { JSONObject(t.json.toString()) }

  private fun verify(t: Ticket, wanted: List<Pair<String, List<JSONObject>?>>) {
    for ((key, resources) in wanted) {
      if (t.cancelled) return
      val (result, reason) = if (resources == null) "missing" to "not in the library" else check(t, resources)
      val vouched = JSONArray()
      if (result == "verified") resources!!.forEach {
        vouched.put(JSONObject().put("role", it.opt("role")).put("sha256", it.optString("sha256")).put("size", it.optLong("size")))
      }
      synchronized(t) {
        t.json.getJSONObject("results").put(key, JSONObject().put("result", result).put("reason", reason).put("resources", vouched))
      }
    }
    synchronized(t) { if (!t.cancelled) t.json.put("state", "done").put("finished_at", now()) }
  }

  /** Hashes each file again from disk; the first one missing or different decides. */
  private fun check(t: Ticket, resources: List<JSONObject>): Pair<String, String> {
    if (resources.isEmpty()) return "missing" to "no files listed"
    for (r in resources) {
      val sha = r.optString("sha256")
      val file = File(filesDir, sha)
      if (!isSha(sha) || !file.isFile) return "missing" to "${r.optString("filename")} isn't stored"
      val digest = MessageDigest.getInstance("SHA-256")
      file.inputStream().use { input ->
        val buffer = ByteArray(1 shl 20)
        while (true) {
          if (t.cancelled) return "cancelled" to "stopped"
          val n = input.read(buffer)
          if (n < 0) break
          digest.update(buffer, 0, n)
          synchronized(t) { t.json.put("checked_bytes", t.json.optLong("checked_bytes") + n) }
        }
      }
      if (file.length() != r.optLong("size", -1) || hex(digest.digest()) != sha) {
        return "mismatch" to "${r.optString("filename")} no longer matches what was sent"
      }
    }
    return "verified" to ""
  }
}

// ----- helpers -----

internal fun hex(bytes: ByteArray): String {
  val out = StringBuilder(bytes.size * 2)
  for (b in bytes) out.append("0123456789abcdef"[(b.toInt() shr 4) and 15]).append("0123456789abcdef"[b.toInt() and 15])
  return out.toString()
}

/** Lowercase hex to bytes, or null when it isn't that. */
internal fun unhex(s: String): ByteArray? {
  if (s.length % 2 != 0 || !s.all { it in '0'..'9' || it in 'a'..'f' }) return null
  return ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}

private val random = SecureRandom()

internal fun randomHex(bytes: Int) = hex(ByteArray(bytes).also(random::nextBytes))

internal fun randomCode() = random.nextInt(1_000_000).toString().padStart(6, '0')

private fun isSha(s: String) = s.length == 64 && unhex(s) != null

private fun now() = Instant.now().toString()

/** `uint32 BE length | UTF-8 JSON | payload`, the framing of derived images both ways. */
internal fun pack(header: JSONObject, payload: ByteArray): ByteArray {
  val h = header.toString().toByteArray(Charsets.UTF_8)
  return ByteBuffer.allocate(4 + h.size + payload.size).putInt(h.size).put(h).put(payload).array()
}

private fun unpack(bytes: ByteArray): Pair<JSONObject, ByteArray>? {
  if (bytes.size < 4) return null
  val n = ByteBuffer.wrap(bytes).int
  if (n < 0 || 4 + n > bytes.size) return null
  val json = runCatching { JSONObject(String(bytes, 4, n, Charsets.UTF_8)) }.getOrNull() ?: return null
  return json to bytes.copyOfRange(4 + n, bytes.size)
}

private fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name)

private fun JSONObject.children(): List<JSONObject> = keys().asSequence().mapNotNull { optJSONObject(it) }.toList()

private fun JSONArray?.objects(): List<JSONObject> =
  if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray?.strings(): List<String> =
  if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }

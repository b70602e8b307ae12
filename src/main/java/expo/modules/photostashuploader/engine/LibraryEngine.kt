/*
 * Keeps a local copy of a PC's photo library on this phone and serves the app's grid, detail
 * sheet, albums and images from it. It also runs a check-then-delete flow that frees phone storage
 * for items the PC has confirmed it holds intact. Every network call goes through request(), which
 * finds the PC through server() and retries; sync() pulls a paged change feed into LibraryStore,
 * and items(), details() and albums() then read only that store. Thumbnails, previews and
 * originals land in cache folders named by key and seq or by hash, and are trimmed by last-use
 * time. State shared across threads includes the cached endpoint, the last verification, the
 * pending delete, a check generation counter and the running downloads; init() must run first,
 * checkForFreeUp() must succeed before freeUp(), and onActivityResult() only acts after freeUp()
 * has queued a delete.
 */
package expo.modules.photostashuploader.engine

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.MediaStore
import expo.modules.photostashuploader.NativeLog
import expo.modules.photostashuploader.StoredSettings
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/*
 * Browsing the PC's library from this phone: syncing the list, albums, thumbnails,
 * previews and originals, and freeing space for items the PC has verified.
 *
 * One serial worker handles sync, albums, verification and the delete request.
 * Thumbnails, previews and originals run on a small parallel fetch pool.
 */
object LibraryEngine {
  /** less than this left on a verification and the delete is refused. */
  private const val MIN_VALID_LEFT_MS = 2 * 60_000L
  /** asset keys per verification ticket and per "freed" report. */
  private const val VERIFY_BATCH = 500
  /**
   * Page size asked of the change feed; a sync of 5,000 changes takes three pages.
   */
  private const val CHANGES_PER_REQUEST = 2000
  private const val THUMBS_PER_REQUEST = 100
  private const val FETCH_THREADS = 2
  /**
   * Every piece but the last must come back exactly this size (8 MiB), or the download stops.
   */
  private const val PIECE_BYTES = 8L * 1024 * 1024
  private const val PHONE_ALBUM_KEYS = 500
  /**
   * One GiB over thumbnails and previews together; originals in the "o" folder are not counted.
   */
  private const val CACHE_CAP_BYTES = 1024L * 1024 * 1024
  /** how long a found server is reused before asking for it again. */
  private const val SERVER_REUSE_MS = 60_000L
  /** the request code the system dialog's result comes back with. */
  const val DELETE_REQUEST_CODE = 47821

  /**
   * Set once by init() to the application context; everything that touches files or the store
   * needs it first.
   */
  private lateinit var context: Context
  private var store: LibraryStore? = null
  /**
   * Sync, albums, verification, the delete request and forget all queue here, so they run one at a
   * time in submission order.
   */
  private val worker = Executors.newSingleThreadExecutor { Thread(it, "photostash-library") }
  private val fetchPool = Executors.newFixedThreadPool(FETCH_THREADS) { Thread(it, "photostash-fetch") }
  /**
   * Each check takes the next number, and stopping or starting another check bumps it, so an older
   * check notices it is no longer current.
   */
  private val checkGeneration = AtomicInteger(0)

  /** "key/n" → cancel requested, so one "give up" can reach the download it means. */
  private val downloads = ConcurrentHashMap<String, Boolean>()

  /**
   * The candidates the PC vouched for, with the earliest expiry among the tickets that covered
   * them.
   */
  private class Verified(val items: List<FreeUpCandidate>, val validUntilMs: Long)

  /** the items the PC vouched for in the last check, and until when. */
  @Volatile private var verified: Verified? = null
  /**
   * The endpoint together with the time it was found, reused by server() for SERVER_REUSE_MS.
   */
  @Volatile private var viewingServer: Pair<ServerInfo, Long>? = null
  /**
   * Set by freeUp() just before the system dialog is shown and taken back by onActivityResult(),
   * which ignores results when this is null.
   */
  private var pendingDelete: List<FreeUpCandidate>? = null
  private var pendingDeleteDone: ((Result<Map<String, Any?>>) -> Unit)? = null
  @Volatile private var events: ((String, Map<String, Any?>) -> Unit)? = null

  fun init(appContext: Context) {
    // Later calls keep the first context.
    if (!::context.isInitialized) context = appContext.applicationContext
  }

  /** Progress and change events for the UI. */
  fun setEventListener(listener: ((String, Map<String, Any?>) -> Unit)?) {
    events = listener
  }

  private fun emit(name: String, body: Map<String, Any?>) {
    // Runs on whichever thread emits, the worker or a fetch thread, and does nothing when no
    // listener is set.
    events?.invoke(name, body)
  }

  /**
   * Synchronized so the worker and the two fetch threads share one LibraryStore rather than each
   * opening its own.
   */
  @Synchronized
  private fun openStore(): LibraryStore {
    store?.let { return it }
    // Kept under noBackupFilesDir, so the list stays on this phone and is left out of Android
    // backups.
    val root = File(context.noBackupFilesDir, "photostash")
    root.mkdirs()
    return LibraryStore(context, File(root, "library.sqlite")).also { store = it }
  }

  private fun cacheDir(kind: String): File =
      File(context.cacheDir, "library/$kind").apply { mkdirs() }

  /**
   * The seq is part of the name, so a changed item looks for a new file and the old one is never
   * mistaken for current.
   */
  private fun thumbFile(key: String, seq: Long) = File(cacheDir("t"), "$key-$seq.jpg")
  private fun previewFile(key: String, seq: Long) = File(cacheDir("p"), "$key-$seq.jpg")

  /** The PC to browse, reused for a minute once found. */
  private fun server(): ServerInfo {
    val cached = viewingServer
    // Found 30 seconds ago: reused. Found 61 seconds ago: asked for again.
    if (cached != null && System.currentTimeMillis() - cached.second < SERVER_REUSE_MS) return cached.first
    val (found, reason) = BackupEngine.serverForViewing()
    if (found == null) {
      // A revoked pairing must not leave the old library behind.
      if (PairingStore.isRevoked(context)) forget()
      throw LibraryError(reason ?: "Can't reach the PC.")
    }
    viewingServer = found to System.currentTimeMillis()
    return found
  }

  /**
   * One request to the PC's library API, retried up to five times.
   *
   * A trusted answer that is ok, or that says never to retry, is returned as it is;
   * anything else is retried with a growing, capped wait.
   */
  private fun request(
      method: String, path: String,
      body: JSONObject? = null, timeoutMs: Int = 60_000
  ): HttpResult {
    // Holds the message of the last refused or failed attempt, which goes into the final error.
    var last: String? = "the PC didn't answer"
    repeat(5) { attempt ->
      val server = server()
      // The body is serialized again on every attempt, and the server is looked up on every
      // attempt too, so a cleared endpoint is found again before the next try.
      val bytes = body?.toString()?.toByteArray()
      val result = server.call(method, path, bytes, timeoutMs = timeoutMs).execute()
      // A revoked device gets no retries: the local library is forgotten and the caller gets an
      // error at once.
      if (result.trusted && result.errorCode == "device_revoked") {
        forget()
        throw LibraryError("This phone was removed on the PC.")
      }
      // An answer that is not trusted is retried even when it says ok.
      if (result.trusted && (result.ok || result.retry == "never")) return result
      last = result.message
      // A network failure: the endpoint may be stale, so find out again next time.
      if (result.status == 0 && result.unreachable) viewingServer = null
      // The PC's own backoff hint, clamped so a huge number can't stall the caller.
      val wait = ((result.retryAfter ?: 0.0) * 1000).toLong().coerceIn(500, 4000)
      // With no hint the wait is 500 ms per step, so 500, 1000, 1500, 2000 ms. With a hint of 3 s
      // the fourth attempt would wait 12,000 ms and is capped at 10,000.
      Thread.sleep(minOf(wait * (attempt + 1), 10_000))
    }
    throw LibraryError("The PC didn't answer: $last")
  }

  /** Fetch what the PC says changed, from where this list last was.  Runs off the caller's thread. */
  fun sync(done: (Result<Map<String, Any?>>) -> Unit) {
    // The callback is invoked on the worker thread, both on success and on failure.
    worker.execute {
      val result = runCatching { syncNow() }
      result.exceptionOrNull()?.let { NativeLog.warn("library sync: ${it.message}") }
      done(result)
    }
  }

  private fun syncNow(): Map<String, Any?> {
    val store = openStore()
    val server = server()

    // A PC we hold a list from must be the PC we are talking to: a changed identity
    // means some other PC's rows would be merged into this one's.
    val knownIdentity = store.meta("server_id")
    // clearAll() also drops the cached endpoint, but the server already found is used for the rest
    // of this sync.
    if (knownIdentity != null && knownIdentity != server.serverId) clearAll()

    // Resumes from the stored position, or from 0 when the list is empty or was just cleared.
    var since = store.meta("next")?.toLongOrNull() ?: 0L
    var epoch = store.meta("epoch")
    val started = System.currentTimeMillis()
    var pages = 0
    // A cap on pages; an epoch restart still uses up one of them.
    for (page in 0 until 10_000) {
      val result = request(
          "POST", "/v2/library/changes",
          JSONObject().put("since", since).put("limit", CHANGES_PER_REQUEST))
      val json = result.json ?: throw LibraryError("The PC's answer couldn't be read.")
      // The JSON is parsed before the ok check, so a refusal that carries JSON reports the PC's
      // message.
      if (!result.ok) throw LibraryError("The PC refused: ${result.message}")

      val seenEpoch = json.optString("epoch")
      // The first page of a list that holds no epoch yet is accepted as it is. A different epoch
      // on any page clears the store and starts again from 0.
      if (epoch != null && seenEpoch != epoch) {
        // The PC's numbering restarted; everything we hold is a guess about it.
        NativeLog.info("the PC's library epoch changed; syncing the whole list again")
        store.clear()
        epoch = null
        since = 0
        continue
      }
      epoch = seenEpoch
      // Cached images of changed items are stale.
      for ((key, seq) in store.applyChanges(json, server.serverId)) {
        thumbFile(key, seq).delete()
        previewFile(key, seq).delete()
      }
      pages++
      since = json.optLong("next", since)
      // Stops when the PC reports no more pages, or when it leaves out "more".
      if (!json.optBoolean("more", false)) break
    }
    val items = store.count()
    NativeLog.info("library synced: $items items, $pages page(s), ${System.currentTimeMillis() - started} ms")
    val summary = mapOf("items" to items, "syncedAt" to System.currentTimeMillis().toDouble())
    // Listeners hear about the change as well as the caller, with the same summary.
    emit("onLibraryChanged", summary)
    return summary
  }

  /** The local list, as grid rows.  Local and instant — this call never touches the network. */
  fun items(): List<Map<String, Any?>> {
    val own = StoredSettings.deviceId(context)
    // Keys this phone has freed itself, which may be newer than the PC's own "freed" flag.
    val freedHere = BackupEngine.freedAssetKeys()
    return openStore().items().map {
      // Timestamps and sizes go out as doubles or plain values, for the JS bridge.
      mapOf(
          "key" to it.assetKey,
          "type" to it.mediaType,
          "ts" to it.sortTs.toDouble(),
          "day" to it.day,
          "w" to it.width, "h" to it.height, "duration" to it.durationS,
          "device" to it.deviceName,
          "deviceId" to it.deviceId,
          "thumb" to it.hasThumb,
          "preview" to it.hasPreview,
          "own" to (it.deviceId == own),
          "screenshot" to it.screenshot,
          // Freed according to the PC or according to this phone.
          "freed" to (it.freed || freedHere.contains(it.assetKey)),
      )
    }
  }

  /** A detail sheet: the files and the albums, from the local list only. */
  fun details(key: String): Map<String, Any?>? {
    // Null for a key the local list doesn't hold; the UI then shows nothing.
    val item = openStore().item(key) ?: return null
    val files = buildList {
      for (i in 0 until item.files.length()) {
        val file = item.files.optJSONObject(i) ?: continue
        add(mapOf(
            "n" to file.optInt("n"),
            "role" to file.optString("role"),
            "size" to file.optLong("size").toDouble(),
            "filename" to file.optString("filename"),
            "mime" to if (file.isNull("mime")) null else file.optString("mime"),
        ))
      }
    }
    // Album membership is found by scanning every album's item list for this key.
    val albums = openStore().albums()
        .filter { it.items.contains(key) }
        .map { it.name }
    return mapOf(
        "capturedAt" to item.capturedAt,
        "device" to item.deviceName,
        "files" to files,
        "albums" to albums,
    )
  }

  // ── Albums ────────────────────────────────────────────────────────────────

  fun albums(): List<Map<String, Any?>> =
      openStore().albums().map {
        // Without a cover, the first item stands in; an empty album with no cover gives null.
        mapOf(
            "id" to it.albumId,
            "name" to it.name,
            "cover" to (it.cover ?: it.items.firstOrNull()),
            "items" to it.items,
        )
      }

  /** Creates the album on the PC; keys past the first batch are added in further requests. */
  fun createAlbum(name: String, items: List<String>, done: (Result<Map<String, Any?>>) -> Unit) {
    worker.execute {
      done(
          runCatching {
            // The album id is made here rather than by the PC, so the PUT creates the album under
            // that name.
            val id = UUID.randomUUID().toString()
            val first = items.take(PHONE_ALBUM_KEYS)
            val created = request(
                "PUT", "/v2/library/albums/$id",
                JSONObject().put("name", name).put("items", JSONArray(first)))
            if (!created.ok) throw LibraryError("The PC didn't make the album: ${created.message}")
            // For 1,200 keys, 500 go in the PUT and 500 and then 200 follow through changeNow. A
            // failure partway leaves the album on the PC holding what was added so far.
            for (chunk in items.drop(PHONE_ALBUM_KEYS).chunked(PHONE_ALBUM_KEYS)) changeNow(id, chunk, emptyList())
            mapOf("albumId" to id)
          })
    }
  }

  fun changeAlbum(albumId: String, add: List<String>, remove: List<String>, done: (Result<Map<String, Any?>>) -> Unit) {
    worker.execute {
      done(
          runCatching {
            var added = 0
            // Counts are whatever the PC reports as actually added or removed, summed over chunks,
            // so keys that were already present or absent may not count.
            for (chunk in add.chunked(PHONE_ALBUM_KEYS)) added += changeNow(albumId, chunk, emptyList()).first
            var removed = 0
            // Removals run only after every addition has gone through.
            for (chunk in remove.chunked(PHONE_ALBUM_KEYS)) removed += changeNow(albumId, emptyList(), chunk).second
            mapOf("added" to added, "removed" to removed)
          })
    }
  }

  private fun changeNow(albumId: String, add: List<String>, remove: List<String>): Pair<Int, Int> {
    val result = request(
        "POST", "/v2/library/albums/$albumId/items",
        JSONObject().put("add", JSONArray(add)).put("remove", JSONArray(remove)))
    val json = result.json
    if (!result.ok || json == null) throw LibraryError("The PC didn't change the album: ${result.message}")
    // Fields missing from the PC's answer count as 0.
    return json.optInt("added") to json.optInt("removed")
  }

  // ── Fetching: thumbnails, previews, the original file ─────────────────────

  /** Thumbnails for keys that came on screen, one batched request per 100. */
  fun thumbnails(keys: List<String>, done: (Result<Map<String, String>>) -> Unit) {
    // Runs on the fetch pool, so thumbnail traffic never waits behind a long sync.
    fetchPool.execute { done(runCatching { thumbnailsNow(keys) }) }
  }

  private fun thumbnailsNow(keys: List<String>): Map<String, String> {
    val store = openStore()
    val result = mutableMapOf<String, String>()
    val wanted = mutableMapOf<String, Long>()
    // Duplicate keys are asked for once; unknown keys and items without a thumbnail are left out
    // of the result.
    for (key in keys.distinct()) {
      val item = store.item(key) ?: continue
      if (!item.hasThumb) continue
      val file = thumbFile(key, item.seq)
      if (file.exists()) {
        file.setLastModified(System.currentTimeMillis())  // the cache evicts by last use
        result[key] = Uri.fromFile(file).toString()
      } else {
        // Remembers the seq at request time, so the written file name matches the row the grid
        // saw.
        wanted[key] = item.seq
      }
    }
    for (chunk in wanted.keys.chunked(THUMBS_PER_REQUEST)) {
      var pending = chunk
      while (pending.isNotEmpty()) {
        val response = request(
            "POST", "/v2/library/thumbs",
            JSONObject().put("asset_keys", JSONArray(pending)))
        val body = response.body
        // A failed batch ends the loop for this chunk only: its keys are missing from the result,
        // and later chunks are still tried.
        if (!response.ok || body == null) break
        val (json, bytes) = unpack(body)
        val items = json.optJSONArray("items") ?: JSONArray()
        for (i in 0 until items.length()) {
          val entry = items.optJSONObject(i) ?: continue
          val key = entry.optString("asset_key")
          // Entries for keys this call didn't ask for are ignored.
          val seq = wanted[key] ?: continue
          val offset = entry.optInt("offset")
          val length = entry.optInt("length")
          // An entry pointing outside the payload is skipped; for example, offset 90 with length
          // 20 in a 100-byte payload is rejected.
          if (offset < 0 || length <= 0 || offset + length > bytes.size) continue
          val file = thumbFile(key, seq)
          writeAtomically(file, bytes, offset, length)
          result[key] = Uri.fromFile(file).toString()
        }
        // "later" lists keys the PC didn't send this time; ask for them again.
        val pendingNext = mutableListOf<String>()
        val later = json.optJSONArray("later") ?: JSONArray()
        for (i in 0 until later.length()) pendingNext.add(later.optString(i))
        pending = pendingNext
      }
    }
    // Trims after writing, so the new thumbnails are the newest by last-use time.
    trimCache()
    return result
  }

  /** The viewer's preview: from the cache, or fetched from the PC. */
  fun preview(key: String, done: (Result<String?>) -> Unit) {
    fetchPool.execute {
      done(
          runCatching {
            val item = openStore().item(key)
            // Null, not an error, when there is no preview to show.
            if (item == null || !item.hasPreview) return@runCatching null
            val file = previewFile(key, item.seq)
            if (!file.exists()) {
              val response = request("GET", "/v2/library/assets/$key/preview")
              val body = response.body
              if (response.ok && body != null) {
                // The preview answer uses the same framing as thumbnails; the JPEG is everything
                // after the JSON header.
                val jpeg = unpack(body).second
                writeAtomically(file, jpeg, 0, jpeg.size)
                trimCache()
              } else return@runCatching null
            }
            // Touched on a cache hit as well, so an image being viewed is the last to be evicted.
            file.setLastModified(System.currentTimeMillis())
            Uri.fromFile(file).toString()
          })
    }
  }

  /**
   * The original file, to hand to a viewer.  It is downloaded in pieces into the cache,
   * checked against its SHA-256 and kept under its hash.
   */
  fun original(key: String, n: Int, done: (Result<String>) -> Unit) {
    fetchPool.execute { done(runCatching { originalNow(key, n) }) }
  }

  private fun originalNow(key: String, n: Int): String {
    val item = openStore().item(key) ?: throw LibraryError("This item isn't in the library any more.")
    val meta = (0 until item.files.length()).mapNotNull { item.files.optJSONObject(it) }
        .firstOrNull { it.optInt("n") == n } ?: throw LibraryError("This item has no such file.")
    val sha = meta.optString("sha256")
    val size = meta.optLong("size")
    // "IMG_1.HEIC" gives "heic"; a name with no dot gives "bin". The extension is cut to five
    // characters when the name is made.
    val ext = meta.optString("filename").substringAfterLast('.', "bin").lowercase()
    val dir = cacheDir("o")
    // Named by content hash, so two items with identical bytes share one cached original and a
    // second request returns at once.
    val target = File(dir, "$sha.${ext.take(5)}")
    if (target.exists()) return Uri.fromFile(target).toString()

    // Needs the file's size plus 200 MiB free.
    if (StatFs(dir.path).availableBytes < size + 200L * 1024 * 1024) {
      throw LibraryError("Not enough space on this phone to open it.")
    }
    val downloadKey = "$key/$n"
    // Registered before the first piece, so cancelOriginal() has an entry to flip.
    downloads[downloadKey] = false
    // A partial file per thread, so two downloads of the same hash don't write into one.
    val partial = File(dir, "$sha.${Thread.currentThread().id}.part")
    try {
      val digest = MessageDigest.getInstance("SHA-256")
      // Rounds up: 20 MiB gives 3 pieces, the last of them 4 MiB.
      val pieces = ((size + PIECE_BYTES - 1) / PIECE_BYTES).toInt()
      var offset = 0L
      partial.outputStream().use { out ->
        for (piece in 0 until pieces) {
          // Cancellation is checked between pieces, so a piece already being fetched finishes
          // first.
          if (downloads[downloadKey] == true) throw LibraryError("Cancelled.")
          val response = request(
              "GET", "/v2/library/assets/$key/files/$n/pieces/$piece", timeoutMs = 120_000)
          val body = response.body
          if (!response.ok || body == null) throw LibraryError("The PC couldn't send it: ${response.message}")
          val expected = minOf(PIECE_BYTES, size - piece * PIECE_BYTES)
          if (body.size.toLong() != expected) throw LibraryError("A piece came back the wrong size.")
          out.write(body)
          digest.update(body)
          offset += body.size
          emit("onDownloadProgress", mapOf(
              "key" to key, "n" to n, "received" to offset.toDouble(), "total" to size.toDouble()))
        }
        // Flushed to disk before the hash check and rename, so the renamed file is complete.
        out.fd.sync()
      }
      // The whole file must match the hash the PC listed for it.
      val hex = digest.digest().toHex()
      // The hash is computed over the bytes as they were written, without reading the file back.
      if (hex != sha) throw LibraryError("It didn't arrive intact; try again.")
      if (!partial.renameTo(target)) throw LibraryError("Couldn't keep the downloaded file.")
      return Uri.fromFile(target).toString()
    } finally {
      downloads.remove(downloadKey)
      // Runs on success too; after a rename the .part file is already gone, and deleting it then
      // does nothing.
      partial.delete()
    }
  }

  fun cancelOriginal(key: String, n: Int) {
    // replace() only changes an entry that exists, so a cancel for a download that is not running
    // does nothing.
    downloads.replace("$key/$n", true)
  }

  /** Deletes the downloaded originals; partial files are kept while a download runs. */
  fun releaseOriginals() {
    fetchPool.execute {
      // While any download is registered, .part files are kept and finished originals are still
      // deleted.
      val idle = downloads.isEmpty()
      cacheDir("o").listFiles()?.forEach { if (idle || !it.name.endsWith(".part")) it.delete() }
    }
  }

  /**
   * Sizes only thumbnails and previews, the same set that trimCache() limits.
   */
  fun cacheSize(): Map<String, Any?> =
      mapOf("bytes" to cacheFiles().sumOf { it.length() }.toDouble(), "cap" to CACHE_CAP_BYTES.toDouble())

  fun clearCache() {
    cacheFiles().forEach { it.delete() }
    NativeLog.info("library cache cleared")
  }

  private fun cacheFiles(): List<File> = buildList {
    listOf("t", "p").forEach { kind -> cacheDir(kind).listFiles()?.toList()?.let { addAll(it) } }
  }

  /** LRU by mtime: over the cap, the oldest thumbnails and previews go until 80% of it is left. */
  @Synchronized
  private fun trimCache() {
    // The folders are listed at the time of the call; a write on another fetch thread may land
    // after this.
    val files = cacheFiles()
    var total = files.sumOf { it.length() }
    if (total <= CACHE_CAP_BYTES) return
    for (file in files.sortedBy { it.lastModified() }) {
      // Stops once the total is at or below 80% of the cap, about 819 MiB; with a 1.1 GiB total
      // the oldest files go until that point is reached.
      if (total <= CACHE_CAP_BYTES * 8 / 10) break
      total -= file.length()
      file.delete()
    }
  }

  /** Clears the local list, the cached images and the viewing endpoint. */
  fun forget() {
    // Before init() there is nothing to clear, and no context to find it with.
    if (!::context.isInitialized) return
    worker.execute {
      clearAll()
      emit("onLibraryChanged", mapOf("items" to 0, "removed" to true))
    }
  }

  private fun clearAll() {
    // A failure to clear the store is swallowed, so the cache is still deleted and the endpoint
    // still dropped.
    runCatching { openStore().clear() }
    // Deletes the whole library cache, originals included, not only thumbnails and previews.
    File(context.cacheDir, "library").deleteRecursively()
    viewingServer = null
    NativeLog.info("library list and cached images deleted")
  }

  // ── Free up space ─────────────────────────────────────────────────────────

  fun freeUpSummary(): Map<String, Any?> {
    val candidates = BackupEngine.freeUpCandidates()
    return mapOf(
        "supported" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R),
        "count" to candidates.size,
        "bytes" to candidates.sumOf { it.bytes }.toDouble(),
    )
  }

  /**
   * Run the PC's verification and keep only what its answer names exactly: every
   * resource we hashed, echoed back verified.  Progress comes from the ticket's
   * checked_bytes.
   */
  fun checkForFreeUp(done: (Result<Map<String, Any?>>) -> Unit) {
    // Incremented on the caller's thread before queuing, so a stop called right afterwards already
    // counts against this check.
    val generation = checkGeneration.incrementAndGet()
    worker.execute { done(runCatching { checkNow(generation) }) }
  }

  fun stopFreeUpCheck() {
    checkGeneration.incrementAndGet()
  }

  /** Tells the PC to stop a check.  Best-effort: the outcome is only logged. */
  private fun cancelVerification(id: String) {
    val result = runCatching {
      request("POST", "/v2/verifications/$id/cancel", JSONObject(), timeoutMs = 10_000)
    }
    // Logs the HTTP status, or the exception when the request itself failed.
    NativeLog.info("free up space: check stopped; the PC was told (${result.getOrNull()?.status ?: result.exceptionOrNull()})")
  }

  private fun checkNow(generation: Int): Map<String, Any?> {
    // True once stopFreeUpCheck() or a newer checkForFreeUp() has moved the counter on.
    fun cancelled() = checkGeneration.get() != generation
    // Any earlier approval is dropped at the start, so freeUp() can't act on it while this check
    // runs or after it fails.
    verified = null
    val candidates = BackupEngine.freeUpCandidates()
    val totalBytes = candidates.sumOf { it.bytes }
    val vouched = mutableListOf<FreeUpCandidate>()
    // Stays at Long.MAX_VALUE when there are no candidates; otherwise it becomes the soonest
    // expiry among all tickets.
    var validUntil = Long.MAX_VALUE
    var checked = 0L
    var notVerified = 0

    for (chunk in candidates.chunked(VERIFY_BATCH)) {
      if (cancelled()) throw LibraryError("Stopped.")
      val id = UUID.randomUUID().toString()
      // A fresh ticket id per batch of up to 500 keys; 1,200 candidates make three tickets,
      // checked one after another.
      val body = JSONObject().put("asset_keys", JSONArray(chunk.map { it.assetKey }))
      val started = request("PUT", "/v2/verifications/$id", body)
      // A refusal starts no ticket, so there is nothing to poll.
      if (!started.ok) throw LibraryError("The PC refused the check: ${started.message}")
      var ticket = started.json
          ?: throw LibraryError("The PC's answer couldn't be read.")
      while (ticket.optString("state") != "done") {
        // A ticket the PC ended without finishing never turns done.
        if (ticket.optString("state") in listOf("failed", "expired", "cancelled")) {
          throw LibraryError("The PC couldn't finish the check (${ticket.optString("state")}). Check again.")
        }
        emit("onFreeUpProgress", mapOf(
            "checked" to (checked + ticket.optLong("checked_bytes")).toDouble(), "total" to totalBytes.toDouble()))
        Thread.sleep(1_000)
        // A stop during polling also tells the PC, which a stop between batches does not.
        if (cancelled()) {
          cancelVerification(id)
          throw LibraryError("Stopped.")
        }
        val poll = request("GET", "/v2/verifications/$id")
        // A restarted PC forgets its tickets.
        if (poll.status == 404) throw LibraryError("The PC forgot the check (it restarted?). Check again.")
        if (!poll.ok) throw LibraryError("The PC refused the check: ${poll.message}")
        ticket = poll.json ?: throw LibraryError("The PC's answer couldn't be read.")
      }
      // With valid_for_s of 600 the batch stays valid for 10 minutes from now; the earliest batch
      // limits them all.
      validUntil = minOf(validUntil, System.currentTimeMillis() + ticket.optLong("valid_for_s") * 1000)
      checked += ticket.optLong("checked_bytes")

      val results = ticket.optJSONObject("results") ?: JSONObject()
      for (item in chunk) {
        val row = results.optJSONObject(item.assetKey)
        val served = row?.optJSONArray("resources")?.let { resources ->
          (0 until resources.length()).map { resources.optJSONObject(it)?.optString("sha256") }
        }
        // Every hash we know must come back verified.
        if (row?.optString("result") == "verified" && served != null && item.hashes.all { it in served }) {
          vouched.add(item)
        } else {
          notVerified++
          NativeLog.info("not freeing ${item.localId}: ${row?.optString("result") ?: "no answer"} ${row?.optString("reason").orEmpty()}")
        }
      }
    }
    emit("onFreeUpProgress", mapOf("checked" to checked.toDouble(), "total" to totalBytes.toDouble()))
    // An empty result leaves verified null, so freeUp() answers "Check with the PC first."
    if (vouched.isNotEmpty()) verified = Verified(vouched, validUntil)
    NativeLog.info("free up space: the PC vouched for ${vouched.size} item(s); $notVerified not")
    return mapOf("count" to vouched.size, "bytes" to vouched.sumOf { it.bytes }.toDouble(), "notSafe" to notVerified,
        "validUntil" to validUntil.toDouble(), "sample" to vouched.take(8).map { it.assetKey })
  }

  /**
   * Ask the system to delete.  One createDeleteRequest call carries all the URIs, so
   * there is one dialog per press; its answer comes back through onActivityResult.
   */
  fun freeUp(activity: Activity, done: (Result<Map<String, Any?>>) -> Unit) {
    worker.execute {
      try {
        // Errors thrown here reach done() through the catch below, on the worker thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          throw LibraryError("This needs Android 11 or newer.")
        }
        val current = verified ?: throw LibraryError("Check with the PC first.")
        // With 90 seconds left the approval is thrown away and the user must check again.
        if (current.validUntilMs - System.currentTimeMillis() < MIN_VALID_LEFT_MS) {
          verified = null
          throw LibraryError("That check is too old now. Check again.")
        }
        val uris = current.items.mapNotNull { item ->
          val live = MediaLibrary.item(context, item.localId) ?: return@mapNotNull null
          // A file edited since the check is not the file the PC hashed.
          if (item.modifiedTs != null && live.dateModifiedS != item.modifiedTs) return@mapNotNull null
          item to live.uri
        }
        if (uris.isEmpty()) throw LibraryError("Nothing left to remove.")
        val intent = MediaStore.createDeleteRequest(context.contentResolver, uris.map { it.second })
        // Only the items still present are remembered, so markFreed and the report cover just what
        // the dialog was asked to delete.
        pendingDelete = uris.map { it.first }
        pendingDeleteDone = done
        activity.runOnUiThread {
          try {
            // The dialog's answer arrives through the host activity's onActivityResult, which must
            // pass it to onActivityResult() here.
            activity.startIntentSenderForResult(intent.intentSender, DELETE_REQUEST_CODE, null, 0, 0, 0)
          } catch (e: Exception) {
            // Clears the pending state so a late result with this request code is ignored.
            pendingDelete = null
            pendingDeleteDone = null
            done(Result.failure(LibraryError("Android couldn't show the delete dialog: $e")))
          }
        }
      } catch (e: Exception) {
        done(Result.failure(e))
      }
    }
  }

  /** The result of the system delete dialog. */
  fun onActivityResult(requestCode: Int, resultCode: Int) {
    if (requestCode != DELETE_REQUEST_CODE) return
    // Any other request code, or a result with no pending delete, is ignored.
    val sent = pendingDelete ?: return
    val done = pendingDeleteDone ?: return
    // Cleared before the hop to the worker, so a second result for the same dialog finds nothing.
    pendingDelete = null
    pendingDeleteDone = null
    worker.execute {
      if (resultCode != Activity.RESULT_OK) {
        NativeLog.info("free up space: the user didn't confirm")
        // Declining is a success with zero freed, and the approval is kept, so another press can
        // use it while it is still valid.
        done(Result.success(mapOf("freed" to 0, "bytes" to 0.0)))
        return@execute
      }
      // Dropped after a confirmed delete, so the same approval can't be used a second time.
      verified = null
      // Only after Android confirmed the delete.
      BackupEngine.markFreed(sent.map { it.localId })
      // Telling the PC is best-effort: failures are only logged.
      for (chunk in sent.chunked(VERIFY_BATCH)) {
        runCatching {
          request("POST", "/v2/assets/freed", JSONObject().put("asset_keys", JSONArray(chunk.map { it.assetKey })))
        }.onFailure { NativeLog.warn("telling the PC what was freed: ${it.message}") }
      }
      NativeLog.info("free up space: ${sent.size} item(s) deleted from the phone")
      // The bytes come from the candidates' recorded sizes, not from measuring the deleted files.
      done(Result.success(mapOf("freed" to sent.size, "bytes" to sent.sumOf { it.bytes }.toDouble())))
    }
  }

  // ── helpers ───────────────────────────────────────────────────────────────

  /** A 4-byte big-endian JSON length, the JSON, then the binary payload. */
  private fun unpack(bytes: ByteArray): Pair<JSONObject, ByteArray> {
    if (bytes.size < 4) throw LibraryError("A short answer from the PC.")
    // Bytes 00 00 00 05 mean a 5-byte JSON header, and everything after those 9 bytes is the
    // payload.
    val length = ((bytes[0].toInt() and 0xff) shl 24) or ((bytes[1].toInt() and 0xff) shl 16) or
        ((bytes[2].toInt() and 0xff) shl 8) or (bytes[3].toInt() and 0xff)
    // A length with the top bit set reads as negative and is rejected, as is one that runs past
    // the end of the data.
    if (length < 0 || 4 + length > bytes.size) throw LibraryError("A malformed answer from the PC.")
    val json = JSONObject(String(bytes, 4, length))
    // An answer with no payload gives an empty array, not an error.
    return json to bytes.copyOfRange(4 + length, bytes.size)
  }

  private fun writeAtomically(file: File, data: ByteArray, offset: Int, length: Int) {
    // A temp name per thread, so two fetches of the same file don't share one; renamed whole.
    val temp = File(file.parentFile, "${file.name}.${Thread.currentThread().id}.tmp")
    temp.outputStream().use { it.write(data, offset, length) }
    // When the rename fails, the temporary file is removed and whatever file was there before is
    // left untouched.
    if (!temp.renameTo(file)) temp.delete()
  }
}

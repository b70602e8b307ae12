/*
 * Runs the phone side of the backup as a single-threaded state machine. Every public call posts
 * its work to one scheduled engine thread, which opens the SQLite queue, connects to the paired
 * desktop (home network first, then the relay) and calls pump() again and again to start uploads,
 * status queries, exports and preview work. Blocking work runs on the upload pool, the control
 * pool, the export thread or the derive thread. Each of these posts its result back to the engine
 * thread, where the handler re-checks the current run, store or export before acting and usually
 * calls pump() again. Status goes to an optional listener, at most one event per 500 ms.
 */
package expo.modules.photostashuploader.engine

import android.content.Context
import android.database.ContentObserver
import android.provider.MediaStore
import expo.modules.photostashuploader.NativeLog
import expo.modules.photostashuploader.StoredSettings
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * The upload side of the backup: scans the library, asks the desktop what it already has, exports files
 * to encrypted staged chunks, uploads them and sends previews.
 *
 * Everything that decides anything runs on the one engine thread; nothing touches the store from another
 * thread. Callbacks from the HTTP pools, the export thread and the derive thread are posted back onto it
 * and then re-check `running`.
 *
 * Up to [MAX_TRANSFERS] requests run at once, but only one file is exported at a time, and the staged
 * bytes on disk are capped.
 */
internal object BackupEngine {
    /**
     * Caps the entries in inFlight (manifests, seals, chunks and previews) and sizes uploadPool to
     * match. Lookups, commit checks, preview checks and probes run on controlPool and take no slot
     * here.
     */
    private const val MAX_TRANSFERS = 4
    /**
     * The most asset keys sent in one /v2/assets/status request, for lookups, commit checks and
     * preview checks alike.
     */
    private const val MAX_STATUS_KEYS = 500
    /**
     * Of the MAX_TRANSFERS slots, at most this many may carry preview uploads, so chunks and seals
     * still find a free slot.
     */
    private const val MAX_DERIVED_IN_FLIGHT = 2
    /**
     * startDerivedIfPossible makes no new previews while this many assets' encoded packs wait in
     * madeDerived, which bounds the JPEG bytes held in memory.
     */
    private const val DERIVED_AHEAD = 3
    /**
     * 1 GiB (1024 × 1024 × 1024). startExportIfPossible checks it only before starting an export,
     * so one large file can still push staging above the cap.
     */
    private const val STAGING_CAP_BYTES = 1024L * 1024 * 1024
    /**
     * Exports pause while the free space on the app's storage is below 1 GiB; uploads of chunks
     * already staged go on.
     */
    private const val MIN_FREE_DISK_BYTES = 1024L * 1024 * 1024
    /**
     * exportFinished fails the asset when attempts + 1 reaches this, so a resource that has failed
     * 4 times before fails for good on the next failure.
     */
    private const val MAX_EXPORT_ATTEMPTS = 5
    /**
     * restartResource gives up when restarts + 1 exceeds this: with 5 restarts already recorded,
     * the next restart fails the asset.
     */
    private const val MAX_RESTARTS = 5
    /**
     * Wait after a failed lookup or preview check before the next one, in milliseconds; it sets
     * nextLookupAt or nextDerivedCheckAt.
     */
    private const val LOOKUP_RETRY_MS = 10_000L
    /**
     * derivedMade gives up on an asset's previews when derivedAttempts + 1 reaches this, so a
     * fourth failure ends the retries.
     */
    private const val MAX_DERIVED_ATTEMPTS = 4
    /**
     * Minimum gap between commit status queries. lastCommitCheck is set when the answer arrives,
     * so the gap runs from the last reply, not from the last request.
     */
    private const val COMMIT_CHECK_INTERVAL_MS = 4_000L

    /** The one engine thread. */
    internal val engine: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "photostash-engine") }
    /**
     * send() runs each HttpCall.execute here. With MAX_TRANSFERS threads, every entry in inFlight
     * can run at the same time.
     */
    private val uploadPool = Executors.newFixedThreadPool(MAX_TRANSFERS) { r -> Thread(r, "photostash-upload") }
    // Desktop checks, status queries and probes, so they don't wait behind chunk uploads.
    private val controlPool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "photostash-control") }
    /**
     * A single thread, so only one ChunkWriter copy ever runs; `export` enforces the same rule on
     * the engine side.
     */
    private val exportThread = Executors.newSingleThreadExecutor { r -> Thread(r, "photostash-export") }

    // Runs at the lowest thread priority.
    private val deriveThread = Executors.newSingleThreadExecutor { r -> Thread(r, "photostash-derive").apply { priority = Thread.MIN_PRIORITY } }
    /**
     * Null until openStore runs. resetQueueFiles sets it back to null, and the next openStore
     * reopens the queue and runs recovery again.
     */
    private var store: QueueStore? = null
    /**
     * Set together with store. removeStagedFile and deleteStagedFiles do nothing while it is null.
     */
    private var stagingDir: File? = null
    /**
     * The 2 s tick. beginRun replaces it and stopRun cancels it.
     */
    private var timer: ScheduledFuture<*>? = null
    /**
     * Registered once by startObservingLibrary. Its onChange posts scheduleScan, which does
     * nothing while the run is stopped.
     */
    private var observer: ContentObserver? = null
    /**
     * Non-null means connected. It is always written through setServer, so confirmedBase follows
     * it.
     */
    private var server: ServerInfo? = null

    // Base URL of the connected desktop, readable from any thread.
    @Volatile private var confirmedBase: String? = null

    /**
     * The single export in progress. Export callbacks compare against it by identity (!==), so
     * results from a cancelled or replaced export are dropped.
     */
    private var export: ActiveExport? = null
    /**
     * Keys are "manifest:<assetKey>", "seal:<uploadId>", "chunk:<uploadId>:<index>" and
     * "derived:<assetKey>:<kind>". A present key stops a duplicate send, cancelTransfers removes
     * by key prefix, and transferFinished splits the key on ':' to route the result.
     */
    private val inFlight = mutableMapOf<String, HttpCall>()
    /**
     * Previews made but not yet accepted, by asset key, with one encoded pack per kind. They are
     * held only in memory; stopRun and resetQueueFiles clear them.
     */
    private val madeDerived = mutableMapOf<String, MadeDerived>()

    // Preview timing, logged as a summary every 100 assets or at the end of a batch.
    private var derivedMadeCount = 0
    private var derivedMadeMillis = 0L

    /**
     * Null means no limit. start() sets it, and resumeRunIfEnabled reloads it from the "limit"
     * meta value.
     */
    private var limit: Int? = null
    /**
     * Set only by beginRun and cleared only by stopRun. Every posted callback checks it, directly
     * or through pump, before changing the queue.
     */
    private var running = false
    /**
     * Each flag from here on keeps one kind of background request from starting twice. The engine
     * task that handles the answer clears it.
     */
    private var connecting = false
    private var checkingCommits = false
    private var lookingUp = false
    private var checkingDerived = false
    /**
     * The local id of the asset being rendered on deriveThread, or null. Only one asset is
     * rendered at a time.
     */
    private var makingDerived: String? = null
    /**
     * Set while a debounced scan is waiting, so a burst of MediaStore changes schedules one scan.
     */
    private var scanScheduled = false
    /**
     * Set while a delayed status event is waiting, so at most one is queued.
     */
    private var publishScheduled = false
    private var lookingForDesktop = false
    private var checkingLan = false
    private var shippingLogs = false

    /**
     * Called with each status map on the engine thread; null turns publishing off.
     */
    private var statusListener: ((Map<String, Any>) -> Unit)? = null
    /**
     * The last message passed to report(). Because report() logs only when the message changes, an
     * error that repeats every tick is logged once.
     */
    private var lastError: String? = null
    /**
     * The verdict of Versions.problem from the last successful check; buildStatus passes it on to
     * the UI.
     */
    private var versionProblem: String? = null

    /**
     * An absolute time in milliseconds. The initial 0 lets the first lookup run at once.
     */
    private var nextLookupAt = 0L
    /**
     * The timestamps below are System.currentTimeMillis values, each rate-limiting one action. At
     * 0 the first attempt is never held back.
     */
    private var lastCommitCheck = 0L
    private var lastDesktopSearch = 0L
    private var lastLanCheck = 0L
    private var lastConnectAttempt = 0L
    private var nextDerivedCheckAt = 0L
    private var lastLogShip = 0L
    private var lastPublish = 0L

    /**
     * Atomic because the chunk progress callback runs on upload threads. Only resetQueueFiles sets
     * it back to zero.
     */
    private val bytesSent = AtomicLong(0)

    /**
     * Writes both fields together, so confirmedBaseUrl on any thread sees the base URL of the
     * server the engine is using.
     */
    private fun setServer(value: ServerInfo?) {
        server = value
        confirmedBase = value?.baseUrl
    }

    // ----- public surface -----

    fun init(appContext: Context) {
        // Runs on the caller's thread and keeps the first context it gets. It must run before any
        // other call, because `context` is lateinit.
        if (!::context.isInitialized) context = appContext.applicationContext
        LibraryEngine.init(appContext)
    }

    /** Turns the backup on with an optional limit; passing no limit clears an earlier one. */
    fun start(limit: Int?) {
        // All of start runs as one engine task, so its meta writes and beginRun cannot interleave
        // with a tick or a pump.
        engine.execute {
            try {
                val store = openStore()

                // The meta flag is written before beginRun. If beginRun stops early, for example
                // without media access, a later resumeIfEnabled still finds the backup enabled.
                store.setMeta("enabled", "1")
                store.setMeta("limit", limit?.toString())
                store.setMeta("limit_since", (System.currentTimeMillis() / 1000.0).toString())
                this.limit = limit
                NativeLog.info("backup turned on (limit: ${limit?.toString() ?: "none"})")
                // The scheduler calls below run even when beginRun returned without starting.
                beginRun()
                BackupScheduler.ensureScheduled(context)
                BackupScheduler.runNow(context, "backup turned on")
            } catch (e: Exception) {
                // Covers a store that fails to open as well as a failed meta write.
                report("couldn't start: $e")
            }
        }
    }

    /** Resumes the run if the backup was left on, and keeps the scheduled work in place while it runs. */
    fun resumeIfEnabled() {
        engine.execute {
            resumeRunIfEnabled()
            // Only a running backup is rescheduled; a paused one must stay unscheduled.
            if (running) BackupScheduler.ensureScheduled(context)
        }
    }

    /** Stops the backup and clears the meta flag, so a fresh launch will not start it again. */
    fun pause() {
        engine.execute {
            // A failed write is ignored, so the scheduled work is still cancelled and the run
            // still stops.
            try { store?.setMeta("enabled", "0") } catch (_: Throwable) {}
            BackupScheduler.cancelAll(context)
            // stopRun does nothing when the run is not active.
            stopRun("paused")
        }
    }

    /**
     * Blocks the caller until the engine thread answers. It must not be called from the engine
     * thread, because that single thread would then wait on itself. The same applies to every
     * submit(...).get() below.
     */
    fun isEnabled(): Boolean = engine.submit<Boolean> {
        // The first call opens the store, which also runs launch recovery.
        try { openStore().meta("enabled") == "1" } catch (_: Throwable) { false }
    }.get()

    /** Resumes if enabled and, when connected, scans the library again and pushes the queue. */
    fun kick() {
        engine.execute {
            resumeRunIfEnabled()
            // The scan comes first, so the pump sees newly recorded assets.
            if (running && server != null) { scanLibrary(); pump() }
        }
    }

    /**
     * "off" when the backup isn't running, "disconnected" without a desktop, "idle" when nothing is in
     * flight and no work is left, "busy" otherwise. A failed work check counts as work.
     */
    fun workState(): String = engine.submit<String> {
        // Example: running and connected, with no export, nothing in flight, every busy flag clear
        // and hasWork false, gives "idle". If hasWork throws, the state is "busy".
        val store = store
        when {
            !running || store == null -> "off"
            server == null -> "disconnected"
            export == null &&
                inFlight.isEmpty() &&
                !checkingCommits && !lookingUp && !scanScheduled && !connecting &&
                !checkingDerived && makingDerived == null &&
                !(try { hasWork(store) } catch (_: Throwable) { true }) -> "idle"
            else -> "busy"
        }
    }.get()

    fun progressText(): String = engine.submit<String> {
        // A state missing from the counts map counts as zero, and an unreadable store counts as
        // all zeros.
        val counts = try { store?.stateCounts() } catch (_: Throwable) { null } ?: emptyMap()
        val left = (counts["lookup"] ?: 0) + (counts["queued"] ?: 0) +
            (counts["active"] ?: 0) + (counts["committing"] ?: 0)
        // Whole megabytes, rounded down: 2,500,000 bytes shows as 2.
        val sent = bytesSent.get() / 1_000_000
        val previewsLeft = try { store?.derivedLeft() } catch (_: Throwable) { null } ?: 0
        // Preview progress is shown only once no asset is left in lookup, queued, active or
        // committing.
        if (left == 0 && previewsLeft > 0) "Making previews: ${previewsLeft} left" else "Backing up: $left left, ${sent} MB sent"
    }.get()

    /** Whether anything is left to do for the backup or its previews. */
    private fun hasWork(store: QueueStore): Boolean = (
        // Assets being looked up, uploaded or confirmed.
        store.countAssets(listOf("lookup", "active", "committing")) > 0 ||

            // Staged chunks still waiting to upload.
            store.stagedBytes() > 0 ||

            // A queued asset that may be prepared now.
            nextAssetToPrepare(store) != null ||

            // A preview to make or to send, or a backed-up asset whose previews are due to be checked.
            madeDerived.isNotEmpty() || store.derivedToMakeNow() ||
                (System.currentTimeMillis() >= nextDerivedCheckAt &&
                    store.assetsToCheckDerived(1).isNotEmpty())
    )

    /** The next queued asset to prepare, respecting the limit. */
    private fun nextAssetToPrepare(store: QueueStore): String? {
        // Without a limit, the next queued asset is taken as it is.
        val limit = limit ?: return store.nextQueuedAsset()
        // Assets that are active, committing, stored or failed use up the limit. With a limit of
        // 10 and 7 used, any queued asset may still start.
        if (store.countAssets(listOf("active", "committing", "stored", "failed")) < limit) {
            return store.nextQueuedAsset()
        }
        // At the limit: go by the time the limit was set.
        return store.meta("limit_since")?.toDoubleOrNull()?.let { store.nextQueuedAsset(it) }
    }

    /** How many queued assets the limit is holding back. */
    private fun heldByLimit(store: QueueStore): Int {
        // Example: limit 10 with 7 used leaves 3 slots. If 8 queued assets fall within the limit's
        // window, 5 are held. With 12 used, there are 0 slots and all 8 are held.
        val limit = this.limit ?: return 0
        val open = store.countAssets(listOf("active", "committing", "stored", "failed"))
        val slots = maxOf(0, limit - open)
        val since = store.meta("limit_since")?.toDoubleOrNull()
        // Without a stored limit_since, every queued asset still to do counts as waiting.
        val waiting = if (since != null) store.countQueuedNotAfter(since) else store.countQueuedToDo()
        return maxOf(0, waiting - slots)
    }

    // ----- folder controls -----

    /** The phone's folders, each with whether it is backed up. */
    fun backupFolders(): List<Map<String, Any>> {
        // The keys of this map are folder paths and its values display names; buildStatus shows
        // the values. It is read on the caller's thread each time.
        val leftOut = StoredSettings.leftOutFolders(context)
        return MediaLibrary.folders(context).map { f ->
            mapOf(
                "id" to f.path,
                "name" to f.name,
                "detail" to f.path.trimEnd('/'),
                "count" to f.count,
                "included" to !leftOut.containsKey(f.path),
            )
        }
    }

    /** Backs a folder up again, or leaves it out, and applies the change to the queue. */
    fun setFolderIncluded(path: String, name: String, included: Boolean) {
        // The setting is saved on the caller's thread before the engine task is posted, so
        // applyLeftOut reads the new set.
        StoredSettings.setFolderLeftOut(context, path, name, !included)
        NativeLog.info("folder ${if (included) "backed up again" else "left out"}: $path")
        engine.execute {
            try {
                applyLeftOut(openStore())
            } catch (e: Throwable) {
                report("folders left out: $e")
            }
            if (running) pump()
            publishStatus()
        }
    }

    /** Resolves the left-out folders to MediaStore ids and applies them to the queue. */
    private fun applyLeftOut(store: QueueStore) {
        // Folder paths are resolved to MediaStore ids on every call. scanLibrary calls this too,
        // so photos added later to a left-out folder are left out as well.
        val paths = StoredSettings.leftOutFolders(context).keys
        store.setLeftOut(MediaLibrary.idsInFolders(context, paths))
    }

    // ----- UI status and recovery -----

    /** Re-queues everything that failed. */
    fun retryFailed() {
        engine.execute {
            // If the store can't be opened, the count reads as 0 and the pump still runs.
            val n = try { openStore().retryFailed() } catch (_: Throwable) { 0 }
            NativeLog.info("retrying $n failed assets")
            // pump does nothing unless the run is active and connected.
            pump()
        }
    }

    fun status(): Map<String, Any> = engine.submit<Map<String, Any>> {
        // The store is opened only so its counts appear in the status. If opening fails, the
        // status is built without them.
        try { openStore() } catch (_: Throwable) { null }
        buildStatus()
    }.get()

    fun setStatusListener(listener: ((Map<String, Any>) -> Unit)?) {
        // The listener is set on the engine thread, where publishStatus reads it.
        engine.execute { statusListener = listener }
    }

    /** Stops everything and deletes the local queue and staged files. */
    fun reset(done: () -> Unit) {
        engine.execute {
            // The run stops before files are deleted, so no callback can write to the queue while
            // it goes away. done() runs on the engine thread afterwards.
            stopRun("queue reset")
            resetQueueFiles()
            NativeLog.warn("backup queue reset")
            publishStatus()
            done()
        }
    }

    private fun resetQueueFiles() {
        // The database is closed before its files are deleted. The -wal, -shm and -journal files
        // go too, so a later open starts a new database.
        store?.close()

        store = null
        val dir = baseDirectory()
        listOf("queue.sqlite", "queue.sqlite-wal", "queue.sqlite-shm", "queue.sqlite-journal").forEach {
            File(dir, it).delete()
        }

        File(dir, "staging").deleteRecursively()
        stagingDir = null
        lastError = null
        // The limit is cleared in memory as well; the meta that held it was in the deleted
        // database.
        bytesSent.set(0); limit = null; madeDerived.clear()
    }

    /**
     * noBackupFilesDir is left out of Android's automatic cloud backup.
     */
    private fun baseDirectory(): File = File(context.noBackupFilesDir, "photostash")

    /** Opens the queue on first use and recovers what the last process left behind. */
    private fun openStore(): QueueStore {
        // Cached, so recovery runs once per opened store, before any caller gets it.
        store?.let { return it }
        // mkdirs on the staging path also creates the photostash base folder.
        val dir = baseDirectory().also { File(it, "staging").mkdirs() }
        val staging = File(dir, "staging")
        val opened = QueueStore(context, File(dir, "queue.sqlite"))
        store = opened
        stagingDir = staging
        recoverAfterLaunch(opened, staging)
        return opened
    }

    /** Rolls interrupted exports back and sweeps staged files that belong to no row. */
    private fun recoverAfterLaunch(store: QueueStore, staging: File) {
        // An export interrupted by the process dying starts again under a fresh upload id.
        for (r in store.resourcesInState("exporting")) {
            // The reset resource gets a new upload id, with neither its restarts nor its attempts
            // raised: a dead process is not the file's fault.
            store.resetResource(r.id, uploadId = newUploadId(), bumpRestarts = false, countAttempt = false, delaySeconds = 0.0)
            NativeLog.info("export of ${r.filename} was interrupted; it will start again")
        }
        // Anything on disk that no chunk row refers to is leftover.
        val claimed = store.allChunkFiles()
        // listFiles gives null when the folder can't be listed, which counts as empty. Every file
        // whose name no chunk row claims is deleted and counted.
        val removed = staging.listFiles().orEmpty().count { file ->
            if (file.name in claimed) false else { file.delete(); true }
        }
        if (removed > 0) NativeLog.info("removed $removed leftover staging files")
    }

    /** Starts the run if the backup was left enabled. */
    private fun resumeRunIfEnabled() {
        // If the store can't be opened, the run stays off without a report.
        val store = try { openStore() } catch (_: Throwable) { null } ?: return
        if (store.meta("enabled") != "1") return
        // The limit is reloaded from meta, so it matches what start() stored last.
        limit = store.meta("limit")?.toIntOrNull()
        beginRun()
    }

    // ----- run lifecycle (engine) -----

    private fun beginRun() {
        // Already running: just push the queue.
        if (running) { pump(); return }
        // Without read access the run stays off, and the message becomes lastError for the UI.
        if (!MediaAccess.canRead(context)) {
            report("no full access to photos and videos (with location): ${MediaAccess.current(context)}")
            return
        }
        running = true
        lastError = null
        // The observer is registered once and stays in place across later runs.
        startObservingLibrary()
        // Every 2 s: reconnect when disconnected, otherwise push the queue.
        timer?.cancel(false)
        // The first tick comes 2 s after this, so connect is called directly below rather than
        // waiting for it.
        timer = engine.scheduleWithFixedDelay({ tick() }, 2, 2, TimeUnit.SECONDS)
        connect()
        publishStatus()
    }

    /**
     * The order matters. running goes false first, so callbacks posted later return early. Calls
     * are cancelled and inFlight cleared, so transferFinished's identity check drops their late
     * results. cancelExport resets the interrupted resource.
     */
    private fun stopRun(reason: String) {
        if (!running) return
        running = false
        timer?.cancel(false); timer = null
        inFlight.values.forEach(HttpCall::cancel); inFlight.clear()
        export?.let(::cancelExport)
        madeDerived.clear()
        setServer(null)
        NativeLog.info("backup stopped: $reason")
        publishStatus()
    }

    private fun tick() {
        if (!running) return

        // Logs are shipped at most once a minute, on controlPool. The flag is cleared back on the
        // engine thread once shipping returns.
        if (!shippingLogs && System.currentTimeMillis() - lastLogShip >= 60_000) {
            shippingLogs = true
            lastLogShip = System.currentTimeMillis()
            controlPool.execute {
                LogShipper.ship(context)
                engine.execute { shippingLogs = false }
            }
        }

        // The tick either reconnects or pumps, never both, so a disconnected engine starts no
        // queue work.
        val current = server
        if (current == null) {
            // Reconnect at most every 10 s.
            if (System.currentTimeMillis() - lastConnectAttempt >= 10_000) connect()
            return
        }

        // On the relay: check once a minute whether the home network address answers again.
        if (current.viaRelay && System.currentTimeMillis() - lastLanCheck >= 60_000) {
            checkLanAgain(current)
        }

        pump()
    }

    /** Base URL of the desktop this process is connected to, if any. */
    fun confirmedBaseUrl(): String? = confirmedBase

    /**
     * The connected desktop, or one checked live if there is no connection, for viewing photos; otherwise
     * the reason it can't be reached.
     */
    fun serverForViewing(): Pair<ServerInfo?, String?> {
        // The fast path reads the connection on the engine thread. Everything after it runs on the
        // caller's thread and blocks on network checks for up to their timeouts.
        engine.submit<ServerInfo?> { server }.get()?.let { return it to null }

        if (PairingStore.isRevoked(context)) return null to "This phone was removed on the PC."

        val pairing = PairingStore.current(context)
            ?: return null to "Not paired with a PC yet."
        if (!NetworkState.mayBackUp(context))
            return null to "Waiting for Wi-Fi (mobile data is off in Settings)."
        val lan = StoredSettings.serverUrl(context)
        val relay = StoredSettings.relayOrigin(context)?.let { relayBase(it, pairing.serverId) }

        // The home network address is checked only on Wi-Fi, as in connect().
        val lanOutcome = lan?.let { if (NetworkState.onWifi(context)) checkDesktop(it, pairing, quick = true) else null }
        val (url, outcome) = when {
            // Revoked or Pending on the home network also counts as an answer, so the relay isn't
            // tried and the answer below is reported.
            lanOutcome != null && lanOutcome.isAnswer() -> lan!! to lanOutcome
            relay != null -> relay to checkDesktop(relay, pairing)
            else -> (lan ?: "") to (lanOutcome
                ?: DesktopCheck.Failed(HttpResult(status = 0, networkError = "not on Wi-Fi")))
        }
        return when (outcome) {
            is DesktopCheck.Ready -> {
                // 16,777,216 bytes is 16 MiB. It is used when chunk_size.default is missing or not
                // positive.
                val chunkSize = outcome.info.optJSONObject("chunk_size")
                    ?.optInt("default", 0)?.takeIf { it > 0 } ?: 16_777_216
                // The ServerInfo is returned to the caller only; the engine's own connection is
                // left as it is.
                ServerInfo(url, pairing.deviceId, pairing.serverId, pairing.key, chunkSize, viaRelay = url == relay) to null
            }
            is DesktopCheck.Revoked -> {
                // A trusted revocation is applied on the engine thread, which stops the run and
                // marks the pairing revoked.
                engine.execute { handleRevoked() }
                null to "This phone was removed on the PC."
            }
            is DesktopCheck.Pending -> null to "Waiting for this phone to be allowed on the PC."
            is DesktopCheck.WrongDesktop -> null to outcome.why
            is DesktopCheck.Failed -> null to "Can't reach the PC: ${outcome.result.message}"
        }
    }

    /** Backed-up items that can be freed from the phone; empty when the queue can't be read. */
    fun freeUpCandidates(): List<FreeUpCandidate> = engine.submit<List<FreeUpCandidate>> {
        // An unreadable queue gives an empty list, so nothing is offered for freeing.
        try { openStore().freeUpCandidates() } catch (_: Throwable) { emptyList() }
    }.get()

    fun markFreed(localIds: Collection<String>) {
        engine.submit<Unit> {
            // A failure is reported, and the status is published either way.
            try { openStore().markFreed(localIds) }
            catch (e: Throwable) { report("recording freed items: $e") }
            publishStatus()
        }.get()
    }

    /** Asset keys of freed items, read on the engine thread. */
    fun freedAssetKeys(): Set<String> = engine.submit<Set<String>> {
        try { openStore().freedAssetKeys() } catch (_: Throwable) { emptySet() }
    }.get()

    /**
     * Moves the connection back to the home network when the paired desktop answers there again, proven
     * by the same check as a connect.
     */
    private fun checkLanAgain(current: ServerInfo) {
        // The timestamp is set before the early returns, so even a skipped check waits another
        // minute.
        lastLanCheck = System.currentTimeMillis()
        val lan = StoredSettings.serverUrl(context) ?: return
        val pairing = PairingStore.current(context) ?: return
        if (checkingLan) return
        if (!NetworkState.onWifi(context)) return
        checkingLan = true
        controlPool.execute {
            // Only Ready counts. An address that answers Pending or Revoked is not switched to.
            val proven = checkDesktop(lan, pairing, quick = true) is DesktopCheck.Ready
            engine.execute {
                checkingLan = false
                // Act on the connection as it is now, not as it was when asked.
                val still = server ?: return@execute
                if (proven && still.viaRelay) {
                    // copy() keeps the device id, key and chunk size; only the address and the
                    // path change.
                    setServer(still.copy(baseUrl = lan, viaRelay = false))
                    NativeLog.info("back on the home network: using $lan again instead of the relay")

                    publishStatus()
                }
            }
        }
    }

    /** Reconnects now, but at most every 2 s. */
    private fun reconnectSoon() {
        // A transfer that finds the desktop unreachable reconnects at once, without the 10 s wait
        // of tick; this still spaces attempts at least 2 s apart.
        if (System.currentTimeMillis() - lastConnectAttempt >= 2_000) connect()
    }

    private fun connect() {
        // Does nothing when stopped, already connected, or with a connect under way.
        if (!running || server != null || connecting) return
        // Set before the checks below, so a refused precondition also waits out the 10 s interval
        // in tick.
        lastConnectAttempt = System.currentTimeMillis()
        if (PairingStore.isRevoked(context)) {
            report("this phone was removed from the desktop: scan a new pairing code")
            return
        }
        val pairing = PairingStore.current(context) ?: run {
            report("not paired: scan the pairing code shown by the desktop")
            return
        }
        if (!NetworkState.mayBackUp(context)) {
            report("waiting for a network: Wi-Fi, or mobile data if it's allowed")
            return
        }
        val lan = StoredSettings.serverUrl(context)
        val relay = StoredSettings.relayOrigin(context)?.let { relayBase(it, pairing.serverId) }
        if (lan == null && relay == null) {
            report("no desktop address: scan the pairing code again")
            return
        }
        val onWifi = NetworkState.onWifi(context)
        connecting = true

        // The home network address first when on Wi-Fi, then the relay.
        controlPool.execute {
            // onWifi was read on the engine thread when connect started, not when this task runs.
            val quickLan = lan?.takeIf { onWifi }?.let { checkDesktop(it, pairing, quick = true) }
            val (url, outcome) = when {
                quickLan != null && quickLan.isAnswer() -> lan!! to quickLan
                relay != null -> relay to checkDesktop(relay, pairing)
                else -> (lan ?: "") to (quickLan
                    ?: DesktopCheck.Failed(HttpResult(status = 0, networkError = "not on Wi-Fi")))
            }
            // On Wi-Fi but the home network address gave no answer: the desktop may have moved.
            val saved = lan?.takeIf { onWifi && quickLan?.isAnswer() == false }
            // usingRelay is true when the chosen URL is the relay base.
            engine.execute { connected(url, url == relay, pairing, outcome, saved) }
        }
    }

    /**
     * Fetches the discovery document, checks that it names the paired desktop (same `server_id` and
     * public key), then asks `/v2/info` with a signed call. [quick] uses short timeouts for the discovery
     * request.
     */
    private fun checkDesktop(baseUrl: String, pairing: PairingStore.Pairing, quick: Boolean = false): DesktopCheck {
        // quick shortens both timeouts given to the discovery request; the signed /v2/info call
        // below always gets 20 s.
        val networkTimeout = if (quick) 5_000 else 20_000
        val outcome = HttpCall("GET", "$baseUrl/v2/server", emptyMap(), null, null, networkTimeout, {}, if (quick) 3_000 else 15_000).execute()
        // The discovery reply must be OK and valid JSON before its identity is compared.
        if (!outcome.ok) return DesktopCheck.Failed(outcome)
        val document = outcome.json ?: return DesktopCheck.Failed(outcome)
        // The address counts as the paired desktop only if both server_id and public_key match
        // what the pairing stored.
        if (document.optString("server_id") != pairing.serverId ||
            document.optString("public_key") != pairing.desktopPublic
        ) return DesktopCheck.WrongDesktop("the desktop at $baseUrl isn't the one this phone paired with")
        // Signed with the pairing's device id and key. `trusted` on its result decides whether the
        // revoked and pending codes below are believed.
        val access = signedCall(baseUrl, pairing.deviceId, pairing.key, "GET", "/v2/info", timeoutMs = 20_000).execute()
        val info = access.json
        return when {
            // Revoked and pending are only acted on when the reply is trusted.
            access.trusted && access.errorCode == "device_revoked" -> DesktopCheck.Revoked
            access.trusted && access.errorCode == "pairing_pending" -> DesktopCheck.Pending
            access.ok && access.trusted && info != null -> DesktopCheck.Ready(info)
            else -> DesktopCheck.Failed(access)
        }
    }

    /**
     * Applies the outcome of a connect. [lostLanAddress] is set when the home network address didn't
     * answer while on Wi-Fi; the desktop is then looked for under another address.
     */
    private fun connected(url: String, usingRelay: Boolean, pairing: PairingStore.Pairing, outcome: DesktopCheck, lostLanAddress: String?) {
        // Cleared before the running check, so a later run can connect even if this answer arrives
        // after a stop.
        connecting = false
        if (!running) return

        // The search for a moved desktop starts whatever this outcome is, even when the relay
        // connected.
        if (lostLanAddress != null) lookForMovedDesktop(lostLanAddress, pairing)

        when (outcome) {
            is DesktopCheck.Ready -> {
                val info = outcome.info

                // optString gives "null" for a JSON null.
                fun versionField(name: String): String? =
                    info.optString(name).takeIf { it.isNotEmpty() && it != "null" }

                // Remember the relay the desktop names.
                (info.optString("relay").takeIf { it.startsWith("https://") || it.startsWith("http://") })
                    ?.let { if (it != StoredSettings.relayOrigin(context)) StoredSettings.setRelayOrigin(context, it) }

                // Set on every successful check, so a fixed version clears an old problem.
                versionProblem = Versions.problem(
                    Versions.ofThisApp(context),
                    versionField("app_version"),
                    versionField("min_phone_version"),
                )
                // Returning leaves the engine disconnected. tick retries the connect every 10 s
                // and the report repeats the reason.
                if (versionProblem == "update_phone") {
                    report("the PC needs a newer PhotoStash on this phone: update the app")
                    return
                }
                if (versionProblem == "update_pc") {
                    report("this phone needs a newer PhotoStash on the PC: update it there")
                    return
                }

                // available defaults to true, so a library object without that field counts as
                // available.
                val problem = info.optJSONObject("library")?.takeIf { !it.optBoolean("available", true) }
                if (problem != null) {
                    report("the desktop's library is unavailable (drive unplugged?)")
                    return
                }
                val chunkSize = info.optJSONObject("chunk_size")
                    ?.optInt("default", 0)?.takeIf { it > 0 } ?: 16_777_216

                try {
                    val store = openStore()
                    // The first successful connect pins the queue to this server_id. Example: a
                    // queue pinned to library A meeting desktop B stops the run until the queue is
                    // reset.
                    val known = store.meta("server_id")
                    if (known != null && known != pairing.serverId) {
                        report("this queue belongs to library $known, but the desktop is ${pairing.serverId}; reset the queue to switch")
                        stopRun("different library"); return
                    }
                    store.setMeta("server_id", pairing.serverId)
                } catch (e: Exception) { report(e.toString()); return }
                setServer(ServerInfo(baseUrl = url, deviceId = pairing.deviceId, serverId = pairing.serverId, key = pairing.key, chunkSize = chunkSize, viaRelay = usingRelay))
                lastError = null
                // Starts the one-minute wait before a relay connection first checks the home
                // network.
                lastLanCheck = System.currentTimeMillis()

                NativeLog.info("connected to desktop ${pairing.serverId} ${if (usingRelay) "through the relay" else "on the home network"} at $url (chunk size $chunkSize)")
                // The scan runs before the pump so new photos are in the queue when work starts.
                scanLibrary(); pump()
            }
            is DesktopCheck.Revoked -> handleRevoked()
            is DesktopCheck.Pending -> report("waiting for this phone to be allowed on the desktop (it paired with a code)")
            is DesktopCheck.WrongDesktop -> report(outcome.why)
            is DesktopCheck.Failed -> report(
                if (outcome.result.status == 401) "the desktop doesn't recognise this phone: pair it again"
                else "can't reach the desktop${if (usingRelay) " through the relay" else ""}: ${outcome.result.message}"
            )
        }
    }

    private fun handleRevoked() {
        // Marked first, so connect() refuses from now on until a new pairing.
        PairingStore.markRevoked(context)
        report("this phone was removed from the desktop: scan a new pairing code")
        NativeLog.warn("the desktop removed this phone; backup stopped until it pairs again")
        stopRun("removed from the desktop")
        LibraryEngine.forget()
    }

    /**
     * Looks on the network for the paired desktop at another address, at most once a minute, and switches
     * to it once it is proven.
     */
    private fun lookForMovedDesktop(lostAddress: String, pairing: PairingStore.Pairing) {
        val now = System.currentTimeMillis()
        // At most one search runs at a time, and at most one starts per minute.
        if (lookingForDesktop || now - lastDesktopSearch < 60_000) return
        lookingForDesktop = true
        lastDesktopSearch = now
        controlPool.execute {
            val desktops = Discovery.find(context, 4_000)
            // The failed address is skipped even if discovery still lists it.
            val found = desktops.firstOrNull { it.serverId == pairing.serverId && it.url != lostAddress }
            // A found address must pass the full identity check before it is used.
            val confirmed = found != null && checkDesktop(found.url, pairing) is DesktopCheck.Ready
            engine.execute {
                lookingForDesktop = false
                // Only while the saved address is still the one that failed.
                if (found == null || !confirmed || StoredSettings.serverUrl(context) != lostAddress) return@execute

                StoredSettings.setServerUrl(context, found.url)
                NativeLog.info("desktop ${pairing.serverId} moved from $lostAddress to ${found.url}")
                // connect() does nothing if another connection succeeded in the meantime, so the
                // new address is saved but only used at the next connect.
                connect()
            }
        }
    }

    // ----- pairing -----

    /**
     * Applies a new pairing: saves the addresses, then starts the queue over for a new device ID, or
     * exports unfinished files again for the new key.
     */
    fun paired(result: PairingStore.PairResult, done: () -> Unit) {
        engine.execute {
            // Read before setDeviceId overwrites it.
            val previous = StoredSettings.deviceId(context)
            // The run stops first, so no transfer uses the old key or address while the pairing
            // changes.
            stopRun("paired with ${result.desktopName}")
            result.url?.let { StoredSettings.setServerUrl(context, it) }
            StoredSettings.setRelayOrigin(context, result.relayOrigin)
            if (previous != result.deviceId) {
                // The queue belongs to the old device ID.
                StoredSettings.setDeviceId(context, result.deviceId)
                NativeLog.warn("new device ID ${result.deviceId} (was $previous): the queue starts over")
                resetQueueFiles()
            } else try {
                val store = openStore()
                // Unfinished uploads were sealed with the old key: export them again.
                val restart = store.resourcesInState("exporting") +
                    store.resourcesInState("exported").filter { store.chunks(it.uploadId).isNotEmpty() }
                for (r in restart) {
                    // Staged file names start with "<uploadId>.", so this prefix removes every
                    // file of that upload.
                    deleteStagedFiles(prefix = "${r.uploadId}.")
                    store.deleteChunks(r.uploadId)
                    // A fresh upload id, so the new export doesn't mix with chunks the desktop may
                    // hold under the old one.
                    store.resetResource(r.id, newUploadId(), bumpRestarts = false, countAttempt = false, delaySeconds = 0.0)
                }
                if (restart.isNotEmpty())
                    NativeLog.info("${restart.size} unfinished file(s) will be exported again for the new key")
            } catch (e: Exception) { report("after pairing: $e") }

            lastError = null
            // The run restarts only if the backup is enabled, and it reloads the limit from meta.
            resumeRunIfEnabled()
            publishStatus()

            // done() runs on the engine thread after the status is published.
            done()
        }
    }

    // ----- library observation -----

    private fun startObservingLibrary() {
        if (observer != null) return
        // A ContentObserver with no Handler calls back on a binder thread; every change only hands
        // scheduleScan to the engine thread, which owns its flags.
        val obs = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { engine.execute(::scheduleScan) }
        }
        // notifyForDescendants is true, so a change to any item under the external files URI
        // triggers onChange.
        context.contentResolver.registerContentObserver(MediaStore.Files.getContentUri("external"), true, obs)
        observer = obs
    }

    /** MediaStore changes come in bursts; they are gathered into one scan 3 s later. */
    internal fun scheduleScan() {
        // Example: 50 changes within one second schedule one scan, 3 s after the first change.
        if (!running || scanScheduled) return
        scanScheduled = true
        engine.schedule({
            // Cleared before the checks, so a change during the scan schedules another scan.
            scanScheduled = false
            if (!running) return@schedule
            // While disconnected, the scan is skipped; connected() scans anyway once a connection
            // is made.
            if (server != null) { scanLibrary(); pump() }
        }, 3, TimeUnit.SECONDS)
    }

    /**
     * Does nothing before the store is opened.
     */
    private fun scanLibrary() {
        val store = store ?: return
        val started = System.currentTimeMillis()
        try {
            val assets = MediaLibrary.scanAll(context)
            val deviceId = StoredSettings.deviceId(context)
            // recordScan gets each asset's key from the device id, and returns how many assets are
            // new or changed.
            val changed = store.recordScan(assets) { asset ->
                AssetDescriber.assetKey(deviceId, asset)
            }
            // A queued id missing from a complete scan was deleted from the phone.
            val seen = assets.map { it.localId }.toHashSet()
            // Only queued ids are compared against the scan, so assets already settled in other
            // states are kept.
            val deleted = store.queuedLocalIds().filterNot(seen::contains)
            store.forgetDeleted(deleted)
            // The left-out folders are applied again after every scan, so newly seen ids in those
            // folders are marked too.
            applyLeftOut(store)
            NativeLog.info("full scan: ${assets.size} seen, $changed new or changed, ${deleted.size} deleted (${System.currentTimeMillis() - started} ms)")
            // The scheduler is asked to run only when there is something new to back up.
            if (changed > 0) BackupScheduler.runNow(context, "new or changed photos")
        } catch (e: Exception) {
            report("scan failed: $e")
        }
    }

    // ----- the pump (engine) -----

    /**
     * Starts whatever work can start now. An error is reported and the engine keeps running; the status
     * is published in every case.
     */
    private fun pump() {
        // The finally block publishes the status even on the early returns.
        try {
            val store = store
            val current = server
            if (!running || store == null || current == null) return

            // Losing the allowed network disconnects and cancels every transfer. tick then tries
            // connect() every 10 s, and connect checks the network again.
            if (!NetworkState.mayBackUp(context)) {
                setServer(null); inFlight.values.forEach(HttpCall::cancel); inFlight.clear()
                report("waiting for a network: Wi-Fi, or mobile data if it's allowed")
                return
            }

            // Queue transitions are applied first, so the steps below see them.
            store.promoteToCommitting()
            // Existing staged work fills free slots before new lookups and exports, so staged
            // bytes drain before more are added.
            scheduleTransfers(store, current)
            lookUpNewAssets(store, current)
            startExportIfPossible(store, current)
            checkCommits(store, current)
            checkDerived(store, current)
            // Preview rendering is started last, after the backup work above has had its turn.
            startDerivedIfPossible(store)
        } catch (e: Exception) {
            report("engine error: $e")
        } finally {
            publishStatus()
        }
    }

    private fun scheduleTransfers(store: QueueStore, server: ServerInfo) {
        val staging = stagingDir ?: return
        // Seconds with a fraction, the same unit as the rows' nextAttemptAt. A row whose time is
        // later is skipped this round.
        val now = System.currentTimeMillis() / 1000.0
        if (inFlight.size >= MAX_TRANSFERS) return

        // Manifests, then seals, then chunks, then previews: earlier kinds take free slots first,
        // and every loop stops once all slots are in use.
        for (a in store.assetsNeedingManifest(limit = 50)) {
            if (inFlight.size >= MAX_TRANSFERS) return
            val key = "manifest:${a.assetKey}"
            if (key in inFlight || a.nextAttemptAt > now) continue
            val body = AssetDescriber.manifest(server.deviceId, a, store.resources(a.localId))
            send(key, server.call("PUT", "/v2/assets/${a.assetKey}", body.toString().toByteArray()))
        }
        for (r in store.resourcesNeedingSeal(limit = 50)) {
            if (inFlight.size >= MAX_TRANSFERS) return
            val key = "seal:${r.uploadId}"
            if (key in inFlight || r.nextAttemptAt > now) continue
            // Resources missing size, checksum or chunk count are skipped until an export records
            // them.
            val size = r.size ?: continue; val checksum = r.sha256 ?: continue; val count = r.chunkCount ?: continue
            val body = JSONObject()
                .put("size", size)
                .put("chunk_size", r.chunkSize)
                .put("chunk_count", count)
                .put("sha256", checksum)
            send(key, server.call("PUT", "/v2/uploads/${r.uploadId}/seal", body.toString().toByteArray()))
        }
        for (chunk in store.stagedChunks(limit = 100)) {
            if (inFlight.size >= MAX_TRANSFERS) return
            val key = "chunk:${chunk.uploadId}:${chunk.index}"
            if (key in inFlight || chunk.nextAttemptAt > now) continue
            // Chunk files live flat in the staging folder under the name stored in the row.
            val file = File(staging, chunk.file)
            if (!file.exists()) {
                // The staged bytes are gone: this chunk can never upload.
                restartResource(store, chunk.uploadId, reason = "staged chunk ${chunk.index} is missing")
                continue
            }
            send(
                key,
                server.call("PUT", "/v2/uploads/${chunk.uploadId}/chunks/${chunk.index}", null, file, chunk.chunkSize) { bytes ->
                    bytesSent.addAndGet(bytes)
                },
            )
        }
        // Each made kind of each asset is sent as its own request, keyed by asset and kind.
        for ((assetKey, derived) in madeDerived) for ((kind, pack) in derived.packs) {
            if (inFlight.size >= MAX_TRANSFERS) return
            if (inFlight.keys.count { it.startsWith("derived:") } >= MAX_DERIVED_IN_FLIGHT) return
            val key = "derived:$assetKey:$kind"
            if (key in inFlight) continue
            send(key, server.call("PUT", "/v2/assets/$assetKey/derived/$kind", pack))
        }
    }

    private fun send(key: String, call: HttpCall) {
        // The key is registered before the call runs, so a later pump in the same task won't send
        // it again.
        inFlight[key] = call
        uploadPool.execute {
            val outcome = call.execute()
            // The call object travels with the result, so transferFinished can tell whether it is
            // still the one registered.
            engine.execute { transferFinished(key, call, outcome) }
        }
    }

    // ----- HTTP outcomes (engine) -----

    private fun decide(outcome: HttpResult, attempts: Int): Decision = when {
        outcome.status == 0 -> Decision.Retry(backoff(attempts))
        outcome.retry == "now" -> Decision.Retry(backoff(attempts))
        outcome.retry == "later" -> Decision.Retry(max(outcome.retryAfter ?: 30.0, 1.0))
        outcome.retry == "restart" -> Decision.Restart
        outcome.retry != null -> Decision.GiveUp
        outcome.status >= 500 -> Decision.Retry(backoff(attempts))
        else -> Decision.GiveUp
    }

    /** Exponential backoff in seconds, capped at 60. */
    private fun backoff(attempts: Int): Double = min(60.0, 2.0.pow(min(attempts, 6).toDouble()))

    private fun transferFinished(key: String, call: HttpCall, outcome: HttpResult) {
        // Ignore results from requests that were replaced or cancelled underneath.
        if (inFlight[key] !== call) return
        inFlight.remove(key)

        val store = store ?: return
        // A cancelled call leaves no trace: no report and no pump.
        if (outcome.cancelled) return
        // Only a trusted revocation stops the run; an untrusted one falls through as an ordinary
        // failure.
        if (outcome.trusted && outcome.errorCode == "device_revoked") { handleRevoked(); return }
        // Status 0 means no usable answer. "unreachable" drops the connection; an answer that
        // couldn't be checked is only reported.
        if (outcome.status == 0) {
            report(if (outcome.unreachable) "the PC isn't answering: ${outcome.message}" else "an answer from the PC couldn't be checked: ${outcome.message}")
            if (outcome.unreachable && server != null) {
                // Every other request in flight uses the same lost connection.
                setServer(null); inFlight.values.forEach(HttpCall::cancel); inFlight.clear()

                NativeLog.warn("lost the desktop (${outcome.message}); reconnecting")
            }
            if (outcome.unreachable) reconnectSoon()
        } else {
            // The desktop answered: clear an earlier "no answer" error.
            lastError?.let { if (it.startsWith("an answer from the PC couldn't be checked") || it.startsWith("the PC isn't answering")) lastError = null }
        }

        // Upload ids are UUIDs with no ':'. A key with an extra ':' changes the part count and
        // lands on the unknown-transfer warning.
        val parts = key.split(":")
        try {
            when {
                parts[0] == "chunk" && parts.size == 3 -> chunkFinished(store, parts[1], parts[2].toIntOrNull() ?: -1, outcome)
                parts[0] == "seal" && parts.size == 2 -> sealFinished(store, parts[1], outcome)
                parts[0] == "manifest" && parts.size == 2 -> manifestFinished(store, parts[1], outcome)
                parts[0] == "derived" && parts.size == 3 -> derivedFinished(store, parts[1], parts[2], outcome)
                else -> NativeLog.warn("finished unknown transfer $key")
            }
        } catch (e: Exception) {
            report("handling $key: $e")
        }
        // Every finished transfer frees a slot, so the queue is pushed again.
        pump()
    }

    private fun chunkFinished(store: QueueStore, uploadId: String, index: Int, outcome: HttpResult) {
        // A chunk whose row is gone, for example after a restart, is ignored.
        val chunk = store.chunk(uploadId, index) ?: return

        if (!outcome.ok) {
            // A chunk the desktop keeps rejecting with 422: start the upload over.
            if (outcome.status == 422 && chunk.attempts >= 2) {
                restartResource(store, uploadId, reason = "chunk $index keeps failing its seal check")
            } else when (val decision = decide(outcome, chunk.attempts)) {
                is Decision.Retry -> store.deferChunk(uploadId, index, decision.after)
                Decision.Restart -> restartResource(store, uploadId, reason = outcome.message)
                Decision.GiveUp -> failAsset(store, uploadId = uploadId, reason = "chunk $index: ${outcome.message}")
            }
            return
        }
        // The row goes first and then its file; a leftover file without a row is removed by the
        // next launch sweep.
        store.deleteChunk(uploadId, index)

        removeStagedFile(chunk.file)

        // The desktop verified the whole upload with this chunk.
        if (outcome.state == "verified") uploadComplete(store, uploadId)
    }

    private fun sealFinished(store: QueueStore, uploadId: String, outcome: HttpResult) {
        // A seal answer for an upload that no longer exists is ignored.
        val resource = store.resource(uploadId) ?: return
        if (!outcome.ok) {
            when (val decision = decide(outcome, resource.attempts)) {
                is Decision.Retry -> store.deferSeal(uploadId, decision.after)
                Decision.Restart -> restartResource(store, uploadId, reason = outcome.message)
                Decision.GiveUp -> failAsset(store, localId = resource.localId, reason = "seal: ${outcome.message}")
            }
            return
        }

        // An OK answer can still carry a failed state; the upload then starts over under a new id.
        if (outcome.state == "failed") {
            restartResource(store, uploadId, reason = "desktop says the upload failed")
            return
        }
        store.markSealAcked(uploadId)

        if (outcome.state == "verified") uploadComplete(store, uploadId)
    }

    private fun manifestFinished(store: QueueStore, assetKey: String, outcome: HttpResult) {
        // Manifest answers for an asset that has left the "active" state are ignored.
        val asset = store.assetByKey(assetKey) ?: return
        if (asset.state != "active") return
        if (!outcome.ok) {
            when (val decision = decide(outcome, asset.attempts)) {
                is Decision.Retry -> store.deferManifest(asset.localId, decision.after, outcome.message)
                // Restart has no meaning for a manifest, so it fails the asset like GiveUp.
                Decision.Restart, Decision.GiveUp -> failAsset(store, localId = asset.localId, reason = "manifest: ${outcome.message}")
            }
            return
        }
        // Marked sent before the stored or removed checks, so either outcome applies to an asset
        // whose manifest is recorded.
        store.markManifestSent(asset.localId)

        if (outcome.state == "stored") markAssetStored(store, asset.localId)

        // The desktop removed the asset from its library: stop sending it.
        if (outcome.state == "removed") markAssetRemoved(store, asset.localId)
    }

    private fun uploadComplete(store: QueueStore, uploadId: String) {
        // Chunks still on the wire are cancelled, and the files and rows of chunks never sent are
        // removed, since the desktop no longer needs them.
        cancelTransfers("chunk:$uploadId:")
        store.chunks(uploadId).forEach { removeStagedFile(it.file) }
        store.deleteChunks(uploadId)
    }

    private fun markAssetStored(store: QueueStore, localId: String) {
        // Every upload of the asset is finished first, so no staged bytes are left behind before
        // it counts as stored.
        for (r in store.resources(localId)) uploadComplete(store, r.uploadId)
        store.markStored(localId)
        NativeLog.info("backed up $localId")
    }

    /** The desktop removed the asset from its library: drop its uploads and never send it again. */
    private fun markAssetRemoved(store: QueueStore, localId: String) {
        for (r in store.resources(localId)) uploadComplete(store, r.uploadId)
        store.markRemoved(localId)
        NativeLog.info("$localId was removed from the library on the PC; it won't be sent again")
    }

    /**
     * Throws the current upload away and starts over under a fresh upload id, giving up on the asset after
     * [MAX_RESTARTS] restarts.
     */
    private fun restartResource(store: QueueStore, uploadId: String, reason: String) {
        // An upload id that no longer matches a resource is ignored.
        val resource = store.resource(uploadId) ?: return
        cancelTransfers("chunk:$uploadId:")
        cancelTransfers("seal:$uploadId")
        val active = export
        // When this upload is the running export, cancelExport resets the resource itself, without
        // raising its restart count.
        if (active?.uploadId == uploadId) { cancelExport(active); return } // cancelExport resets it
        deleteStagedFiles(prefix = "$uploadId.")
        // Example: a resource restarted 5 times fails on the next restart instead of starting a
        // sixth.
        if (resource.restarts + 1 > MAX_RESTARTS) {
            failAsset(store, localId = resource.localId, reason = "gave up after $MAX_RESTARTS restarts: $reason")
            return
        }
        // The new id starts 2 s later, and the restart count goes up by one.
        store.resetResource(resource.id, uploadId = newUploadId(), bumpRestarts = true, countAttempt = false, delaySeconds = 2.0)
        NativeLog.warn("restarting ${resource.filename}: $reason")
    }

    private fun failAsset(store: QueueStore, uploadId: String? = null, localId: String? = null, reason: String) {
        // The asset is found from localId, or else through the upload's resource. With neither,
        // nothing happens.
        val id = localId ?: uploadId?.let { store.resource(it)?.localId } ?: return
        // Every resource of the asset is cleaned up: its transfers cancelled, its export stopped,
        // its staged files deleted and a fresh upload id set. A later retryFailed can then start
        // cleanly.
        for (r in store.resources(id)) {
            cancelTransfers("chunk:${r.uploadId}:")
            cancelTransfers("seal:${r.uploadId}")
            if (export?.uploadId == r.uploadId) cancelExport(export!!)
            deleteStagedFiles(prefix = "${r.uploadId}.")
            store.resetResource(r.id, uploadId = newUploadId(), bumpRestarts = false, countAttempt = false, delaySeconds = 0.0)
        }
        store.markFailed(id, reason)
        NativeLog.error("gave up on $id: $reason")
    }

    // ----- asking the desktop about assets it already has -----

    private fun lookUpNewAssets(store: QueueStore, server: ServerInfo) {
        // One lookup at a time, and none before nextLookupAt after a failure.
        if (lookingUp || System.currentTimeMillis() < nextLookupAt) return
        val assets = store.assetsToLookUp(MAX_STATUS_KEYS)
        if (assets.isEmpty()) return

        lookingUp = true
        val body = JSONObject()
            .put("asset_keys", JSONArray(assets.map(QueuedAsset::assetKey)))
            .toString().toByteArray()
        val request = server.call("POST", "/v2/assets/status", body)
        // Runs on controlPool, so it doesn't wait behind chunk uploads; the answer is handled on
        // the engine thread.
        controlPool.execute {
            val result = request.execute()
            engine.execute {
                lookingUp = false
                try { handleLookup(assets, result) }
                catch (e: Exception) { report("asking the desktop about new photos: $e"); nextLookupAt = System.currentTimeMillis() + LOOKUP_RETRY_MS }
                pump()
            }
        }
    }

    /**
     * The asked list is the batch captured when the request was made.
     */
    private fun handleLookup(asked: List<QueuedAsset>, outcome: HttpResult) {
        val store = store ?: return
        if (!running) return // the run was stopped while the answer was on the wire
        if (outcome.trusted && outcome.errorCode == "device_revoked") { handleRevoked(); return }
        val reported = outcome.json?.optJSONObject("assets")
        // A failed, untrusted or malformed answer changes no asset, and every asked asset is asked
        // again after LOOKUP_RETRY_MS.
        if (!outcome.ok || !outcome.trusted || reported == null) {
            nextLookupAt = System.currentTimeMillis() + LOOKUP_RETRY_MS
            // Unlike transferFinished, this drops the connection without cancelling the transfers
            // in flight.
            if (outcome.status == 0 && outcome.unreachable && server != null) {
                setServer(null)

                NativeLog.warn("lost the desktop (${outcome.message}); reconnecting"); reconnectSoon(); return
            }
            NativeLog.warn("asking the desktop about new photos: ${outcome.message}"); return
        }

        var adopted = 0
        var skippedRemoved = 0
        // One transaction, so the whole batch's results are written together.
        store.transaction {
            for (asset in asked) {
                val entry = reported.optJSONObject(asset.assetKey)
                // The desktop removed it from the library: it stays out of the backup.
                if (entry?.optString("state") == "removed") {
                    store.markRemoved(asset.localId)
                    skippedRemoved++
                    continue
                }
                // Already stored on the desktop: adopt it without reading or uploading the file.
                val match = entry?.let { alreadyStored(asset, it) }
                if (match != null) {
                    // modifiedTs is in seconds and rfc3339 takes milliseconds, so it is multiplied
                    // by 1000.
                    val staged = AssetDescriber.rfc3339(
                        asset.modifiedTs?.let { (it * 1000).toLong() },
                    )
                    // The adopted asset gets a fresh upload id together with the desktop's
                    // original resource.
                    store.adoptStored(asset.localId, staged, match, uploadId = newUploadId())
                    adopted++
                } else {
                    // Assets the desktop doesn't have, or has only in part, go on to be uploaded.
                    store.lookupDone(asset.localId)
                }
            }
        }
        val removedNote = if (skippedRemoved > 0) ", $skippedRemoved removed from the library on the PC" else ""
        NativeLog.info("asked the desktop about ${asked.size} new asset(s): $adopted already backed up (not read or uploaded)$removedNote")
    }

    /**
     * The stored original when the desktop holds the asset with the same modification time (to the second)
     * and every resource stored; null, meaning "upload it", when anything is missing or doesn't parse.
     */
    private fun alreadyStored(asset: QueuedAsset, entry: JSONObject): KnownResource? {
        // Example: a local modification time of 100.7 s is cut to 100 and matches a desktop time
        // that parses to 100 s. An unparseable time means upload it.
        if (entry.optString("state") != "stored") return null
        val localModified = asset.modifiedTs?.toLong() ?: return null
        val storedModifiedAt = entry.optString("modified_at").takeIf { it.isNotEmpty() } ?: return null
        val storedModified = try { java.time.OffsetDateTime.parse(storedModifiedAt).toEpochSecond() } catch (_: Throwable) { return null }
        if (storedModified != localModified) return null

        val resources = entry.optJSONArray("resources") ?: return null
        var original: KnownResource? = null
        for (i in 0 until resources.length()) {
            // Any entry that is not an object, or any resource that is not stored, rejects the
            // whole asset.
            val r = resources.optJSONObject(i) ?: return null
            if (r.optString("state") != "stored") return null
            if (r.optString("role") == "original") {
                // The checksum must be 64 characters long, and the size must be present and not
                // negative.
                val sha256 = r.optString("sha256").takeIf { it.length == 64 } ?: return null
                val size = r.optLong("size", -1).takeIf { it >= 0 } ?: return null
                val filename = r.optString("filename").takeIf { it.isNotEmpty() } ?: return null
                // mime stays null when the desktop sends JSON null rather than a string.
                original = KnownResource(role = "original", sha256 = sha256, size = size, filename = filename, mime = r.optString("mime").takeIf { !r.isNull("mime") })
            }
        }
        // Null when no resource has the original role, even if every resource is stored.
        return original
    }

    // ----- asking the desktop whether uploaded files are stored yet -----

    private fun checkCommits(store: QueueStore, server: ServerInfo) {
        // One commit check at a time, and none within COMMIT_CHECK_INTERVAL_MS of the last answer.
        if (checkingCommits || System.currentTimeMillis() - lastCommitCheck < COMMIT_CHECK_INTERVAL_MS) return
        // Only assets in the committing state are asked about.
        val keys = store.assetKeys("committing", limit = MAX_STATUS_KEYS)
        if (keys.isEmpty()) return
        checkingCommits = true
        val body = JSONObject().put("asset_keys", JSONArray(keys)).toString().toByteArray()
        val request = server.call("POST", "/v2/assets/status", body)
        controlPool.execute {
            val result = request.execute()
            engine.execute {
                checkingCommits = false
                lastCommitCheck = System.currentTimeMillis()
                try { handleAssetStatus(result) }
                catch (e: Exception) { report("asset status: $e") }
                pump()
            }
        }
    }

    private fun handleAssetStatus(outcome: HttpResult) {
        val store = store ?: return
        // No answer at all drops the connection and asks for a reconnect. Other failures are only
        // logged, and the next check comes after the usual interval.
        if (outcome.status == 0 && outcome.unreachable && server != null) {
            setServer(null)

            NativeLog.warn("lost the desktop (${outcome.message}); reconnecting"); reconnectSoon(); return
        }
        val reported = outcome.json?.optJSONObject("assets")
        if (!outcome.ok || reported == null) {
            if (outcome.status != 0) NativeLog.warn("asset status: ${outcome.message}")
            return
        }
        // At most 5 uploads are probed per answer.
        var probes = 0
        // Only keys the desktop answered are handled; asked assets missing from the answer stay
        // committing.
        for (key in reported.keys()) {
            val entry = reported.optJSONObject(key) ?: continue
            val asset = store.assetByKey(key) ?: continue
            // An asset that left the committing state since the request went out is skipped.
            if (asset.state != "committing") continue
            val files = store.resources(asset.localId)
            // Maps each listed checksum to its state. A resource without a checksum is looked up
            // under the empty string.
            val stateByHash = buildMap {
                entry.optJSONArray("resources")?.let { a ->
                    for (i in 0 until a.length()) a.optJSONObject(i)?.let { put(it.optString("sha256"), it.optString("state")) }
                }
            }

            when (entry.optString("state")) {
                // Stored only once every resource of the asset is stored; otherwise send the manifest again.
                "stored" -> {
                    // Example: with original and edited both listed as stored, the asset is
                    // stored. If the edited one is missing, the manifest is sent again.
                    val allStored = files.all { stateByHash[it.sha256.orEmpty()] == "stored" }
                    if (allStored) markAssetStored(store, asset.localId) else store.needManifestAgain(asset.localId)
                }

                // A resource the desktop reports missing: ask its upload how it is going.
                "pending" -> for (f in files) {
                    // The probe count spans the whole answer, not one asset.
                    if (probes >= 5) break
                    if (stateByHash[f.sha256.orEmpty()] == "missing") {
                        // Probes stop for this asset if the connection was dropped.
                        val current = server ?: break
                        probes++
                        probeUpload(current, f)
                    }
                }

                "removed" -> markAssetRemoved(store, asset.localId)

                else -> store.needManifestAgain(asset.localId)
            }
        }
    }

    /** Asks one upload what the desktop has, and restarts it if the desktop disowns or failed it. */
    private fun probeUpload(server: ServerInfo, resource: QueuedResource) {
        // The request is made against the server passed in; the result is handled on the engine
        // thread.
        val request = server.call("GET", "/v2/uploads/${resource.uploadId}")
        controlPool.execute {
            val result = request.execute()
            engine.execute {
                // The answer is ignored if the store is gone or the run stopped meanwhile.
                val store = store ?: return@execute
                if (!running) return@execute
                val state = result.state ?: "?"
                // A 404, or an OK answer saying failed, receiving or sealed while the asset waits
                // to commit, means the upload can't finish as it is, so it restarts. Any other
                // answer changes nothing.
                val unusable = result.status == 404 || (result.ok && state in listOf("failed", "receiving", "sealed"))
                if (unusable) {
                    val reason = (if (result.status == 404) "the desktop doesn't know this upload" else "the desktop reports it $state") +
                        "${result.json?.optJSONObject("failure")?.optString("code")?.takeIf(String::isNotEmpty)?.let { " ($it)" }.orEmpty()}"
                    try { restartResource(store, resource.uploadId, reason) } catch (e: Exception) { report("restart failed: $e") }
                    pump()
                }
            }
        }
    }

    // ----- asking the desktop which previews it is missing -----

    private fun checkDerived(store: QueueStore, server: ServerInfo) {
        // One preview check at a time, and none before nextDerivedCheckAt.
        if (checkingDerived || System.currentTimeMillis() < nextDerivedCheckAt) return
        val assets = store.assetsToCheckDerived(MAX_STATUS_KEYS)
        if (assets.isEmpty()) return

        checkingDerived = true
        val body = JSONObject().put("asset_keys", JSONArray(assets.map(QueuedAsset::assetKey))).toString().toByteArray()
        val request = server.call("POST", "/v2/assets/status", body)
        controlPool.execute {
            val result = request.execute()
            engine.execute {
                checkingDerived = false
                try { handleDerivedCheck(assets, result) }
                catch (e: Exception) { report("asking the desktop about previews: $e"); nextDerivedCheckAt = System.currentTimeMillis() + LOOKUP_RETRY_MS }
                pump()
            }
        }
    }

    private fun handleDerivedCheck(asked: List<QueuedAsset>, outcome: HttpResult) {
        val store = store ?: return
        if (!running) return
        // Only a trusted revocation stops the run.
        if (outcome.trusted && outcome.errorCode == "device_revoked") { handleRevoked(); return }

        val reported = outcome.json?.optJSONObject("assets")
        // An untrusted or malformed answer changes nothing; the same assets are asked again later.
        if (!outcome.ok || !outcome.trusted || reported == null) {
            nextDerivedCheckAt = System.currentTimeMillis() + LOOKUP_RETRY_MS
            if (outcome.status == 0 && outcome.unreachable && server != null) {
                setServer(null)
                NativeLog.warn("lost the desktop (${outcome.message}); reconnecting"); reconnectSoon(); return
            }
            NativeLog.warn("asking the desktop about previews: ${outcome.message}"); return
        }

        var toMake = 0
        var notStored = 0
        store.transaction {
            for (asset in asked) {
                val entry = reported.optJSONObject(asset.assetKey)
                // For a stored asset, the kinds to send and the desktop's source checksum are
                // recorded even when no kind is needed.
                if (entry != null && entry.optString("state") == "stored") {
                    val kinds = derivedKindsToSend(asset, entry)
                    store.derivedChecked(asset.localId, asset.version, kinds, derivedSourceListed(entry))
                    if (kinds.isNotEmpty()) toMake++
                } else {
                    // Not stored on the desktop: no previews to send.
                    store.derivedDone(asset.localId, asset.version)
                    notStored++
                }
            }
        }
        NativeLog.info(
            "asked the desktop about the previews of ${asked.size} backed-up asset(s): $toMake to make" +
                if (notStored > 0) "; $notStored not stored there" else "",
        )
    }

    /**
     * The preview kinds the desktop doesn't list, or lists as older than the asset's modification time.
     * Nothing when the asset's modification time is unknown and the kind is listed.
     */
    private fun derivedKindsToSend(asset: QueuedAsset, entry: JSONObject): List<String> {
        // Example: asset modified at 200 s. A thumb listed at 150 s is sent again, a preview
        // listed at 250 s is not. A kind that isn't listed is always sent. A kind listed without
        // modified_at is sent only when the asset's time is known.
        val listed = entry.optJSONObject("derived")
        val source = asset.modifiedAt?.let { epochSeconds(it) }
        return listOf("thumb", "preview").filter { kind ->
            val listedKind = listed?.optJSONObject(kind) ?: return@filter true
            val listedMtime = if (listedKind.isNull("modified_at")) null else epochSeconds(listedKind.optString("modified_at"))
            source != null && (listedMtime == null || listedMtime < source)
        }
    }

    /** The checksum the desktop lists for the edited resource, or else for the original. */
    private fun derivedSourceListed(entry: JSONObject): String? {
        // Resources whose checksum is not 64 characters long are skipped. The last edited and the
        // last original seen win.
        val resources = entry.optJSONArray("resources") ?: return null
        var original: String? = null
        var edited: String? = null
        for (i in 0 until resources.length()) {
            val r = resources.optJSONObject(i) ?: continue
            val sha256 = r.optString("sha256")
                .takeIf { it.length == 64 }
                ?: continue
            when (r.optString("role")) {
                "edited" -> edited = sha256
                "original" -> original = sha256
            }
        }
        return edited ?: original
    }

    /**
     * An unparseable time gives null instead of throwing.
     */
    private fun epochSeconds(rfc3339: String): Long? = try {
        java.time.OffsetDateTime.parse(rfc3339).toEpochSecond()
    } catch (_: Throwable) { null }

    private fun startDerivedIfPossible(store: QueueStore) {
        // One asset renders at a time, and none while DERIVED_AHEAD assets wait to send.
        if (makingDerived != null || madeDerived.size >= DERIVED_AHEAD) return
        // Assets whose packs are still waiting are excluded, so the same asset isn't rendered
        // twice.
        val pending = madeDerived.values.map(MadeDerived::localId)
        val asset = store.nextDerivedToMake(skip = pending) ?: return
        // derivedTodo is a comma-separated list; kinds other than thumb and preview are dropped.
        val kinds = asset.derivedTodo
            ?.split(",")
            ?.filter { it == "thumb" || it == "preview" }
            .orEmpty()
        // The source the desktop listed comes first; otherwise the phone's own resources decide.
        val source = asset.derivedSource ?: derivedSource(store, asset.localId)
        // With nothing to make or no known source, the asset is marked done at once instead of
        // retried.
        if (kinds.isEmpty() || source == null) { store.derivedDone(asset.localId, asset.version); return }
        // Set before handing off, so the next pump doesn't start a second render.
        makingDerived = asset.localId
        deriveThread.execute {
            // runCatching turns an exception from the renderer into a failed Result, so the engine
            // task always runs.
            val made = runCatching { DerivedImages.make(context, asset.localId, asset.modifiedTs, kinds) }
            engine.execute { derivedMade(asset, source, made) }
        }
    }

    /** The checksum of the latest edited resource, or else of the original. */
    private fun derivedSource(store: QueueStore, localId: String): String? {
        val resources = store.resources(localId).filter { it.sha256 != null }
        return (resources.lastOrNull { it.role == "edited" } ?: resources.firstOrNull { it.role == "original" })?.sha256
    }

    private fun derivedMade(asset: QueuedAsset, source: String, made: Result<DerivedImages.Outcome>) {
        // Cleared first, so rendering can go on even if the run has stopped.
        makingDerived = null
        val store = store
        if (!running || store == null) return
        try {
            val outcome = made.getOrNull()
            when {
                outcome == null -> {
                    val exception = made.exceptionOrNull()
                    // Example: after 0 earlier failures the retry waits backoff(3) = 8 s, then 16
                    // s, then 32 s. A fourth failure (3 + 1 reaches 4) gives up.
                    if (asset.derivedAttempts + 1 >= MAX_DERIVED_ATTEMPTS) {
                        store.derivedDone(asset.localId, asset.version)
                        NativeLog.error("gave up making previews of ${asset.localId}: $exception")
                    } else {
                        val delay = backoff(asset.derivedAttempts + 3)
                        store.deferDerived(asset.localId, delay, countAttempt = true)
                        NativeLog.warn("making previews of ${asset.localId} failed: $exception; retrying in ${delay.toInt()} s")
                    }
                }
                // The photo is gone from the phone: nothing to make.
                outcome is DerivedImages.Outcome.Gone -> {
                    store.derivedDone(asset.localId, asset.version)
                    NativeLog.info("${asset.localId} is no longer on the phone: no previews (the library shows a plain tile)")
                }
                // The file changed while it was rendered. A scan picks up the new version, and the
                // render is tried again in 60 s without counting an attempt.
                outcome is DerivedImages.Outcome.Changed -> {
                    store.deferDerived(asset.localId, 60.0, countAttempt = false)
                    scheduleScan()
                }
                outcome is DerivedImages.Outcome.Made -> {
                    // Each kind becomes one pack holding its JSON manifest and its JPEG.
                    // modified_at is JSON null when the asset's time is unknown.
                    val encoded = outcome.images.mapValues { (_, image) ->
                        derivedPack(JSONObject()
                            .put("modified_at", asset.modifiedAt ?: JSONObject.NULL)
                            .put("source_sha256", source)
                            .put("width", image.width)
                            .put("height", image.height), image.jpeg)
                    }
                    // Stored under the asset key, which scheduleTransfers uses in the request
                    // path.
                    madeDerived[asset.assetKey] = MadeDerived(asset.localId, asset.version, encoded.toMutableMap())
                    val summary = outcome.images.entries.joinToString(", ") { (kind, image) ->
                        "$kind ${image.width}x${image.height} ${image.jpeg.size / 1024} KB"
                    }
                    NativeLog.debug("made previews of ${asset.localId}: $summary in ${outcome.millis} ms")
                    derivedMadeCount += 1
                    derivedMadeMillis += outcome.millis
                    // A summary is logged every 100 rendered assets, and the counters start again.
                    if (derivedMadeCount >= 100) logDerivedSummary()
                }
            }
        } catch (e: Exception) {
            report("after making previews: $e")
        }
        pump()
    }

    /** Logs the average time per previewed asset and resets the counters. */
    private fun logDerivedSummary() {
        // Also guards the division below against zero.
        if (derivedMadeCount == 0) return
        val left = try { store?.derivedLeft() } catch (_: Throwable) { null } ?: 0
        NativeLog.info("made previews of $derivedMadeCount asset(s), ${derivedMadeMillis / derivedMadeCount} ms each on average; $left left")
        derivedMadeCount = 0
        derivedMadeMillis = 0
    }

    /** `uint32 BE length | UTF-8 JSON | JPEG` in one body. */
    private fun derivedPack(manifest: JSONObject, jpeg: ByteArray): ByteArray {
        // The JSON header in the platform's default charset, UTF-8 on Android.
        val header = manifest.toString().toByteArray()
        // ByteBuffer writes big-endian by default. Example: a 120-byte header and a 30,000-byte
        // JPEG give 4 + 120 + 30,000 = 30,124 bytes, starting with the length 120.
        return ByteBuffer.allocate(4 + header.size + jpeg.size).putInt(header.size).put(header).put(jpeg).array()
    }

    private fun derivedFinished(store: QueueStore, assetKey: String, kind: String, outcome: HttpResult) {
        // An answer for an asset whose packs were already dropped is ignored.
        val derived = madeDerived[assetKey] ?: return
        if (!outcome.ok) {
            // Any failure drops all of the asset's packs and cancels its other kinds. The previews
            // are made again after the deferral.
            madeDerived.remove(assetKey)
            cancelTransfers("derived:$assetKey:")
            // attempts is always 0 here, so backoff gives 1 s; maxOf raises every retry to at
            // least 10 s.
            when (val decision = decide(outcome, attempts = 0)) {
                is Decision.Retry -> store.deferDerived(derived.localId, maxOf(decision.after, 10.0), countAttempt = false)
                Decision.Restart -> store.deferDerived(derived.localId, 10.0, countAttempt = false)
                Decision.GiveUp -> {
                    store.derivedDone(derived.localId, derived.version)
                    NativeLog.error("the desktop refused the $kind of ${derived.localId}: ${outcome.message}")
                }
            }
            return
        }
        // Only this kind is removed; the asset's other packs keep their places in madeDerived.
        derived.packs.remove(kind)

        store.derivedSent(derived.localId, derived.version, kind)

        if (derived.packs.isEmpty()) {
            madeDerived.remove(assetKey)
            // Nothing left to make or send: log the batch summary.
            if (makingDerived == null && madeDerived.isEmpty() && !store.derivedToMakeNow()) logDerivedSummary()
        }
    }

    // ----- exporting the next queued file to staging (engine schedules, export thread reads) -----

    /** Exports the next resource, or prepares the next queued asset, within the staging and disk limits. */
    private fun startExportIfPossible(store: QueueStore, server: ServerInfo) {
        // Only one export at a time, and none once staged bytes reach the cap.
        if (export != null || store.stagedBytes() >= STAGING_CAP_BYTES) return
        if (freeDiskBytes() < MIN_FREE_DISK_BYTES) {
            report("phone storage is almost full; exporting paused"); return
        }
        // An existing resource is exported before a new queued asset is prepared.
        val resource = store.nextResourceToExport()
        if (resource != null) { beginExport(store, server, resource); return }
        // One asset is prepared per pump. The pump posted afterwards exports the new resource
        // without recursing inside this one.
        nextAssetToPrepare(store)?.let { prepareAsset(store, it); engine.execute { pump() }; return }
    }

    /**
     * Creates the original resource of a queued asset, or an edited one when an exported file changed
     * since, and records the asset's dates.
     */
    private fun prepareAsset(store: QueueStore, localId: String) {
        val item = MediaLibrary.item(context, localId)
        // An asset gone from MediaStore is marked gone and not prepared.
        if (item == null) {
            store.markGone(localId)
            NativeLog.info("$localId is no longer on the phone; skipped")
            return
        }
        val asset = store.asset(localId)
        val resources = store.resources(localId)
        val modified = item.dateModifiedS.toDouble()
        val original = resources.find { it.role == "original" }
        // "Changed" is judged by the modification time recorded last time.
        val changed = asset?.modifiedTs?.let { it != modified } == true
        var note = ""
        store.transaction {
            // If the original exists but hasn't been exported, a change adds no edited resource:
            // the pending export will read the current file.
            if (original == null) {
                store.insertResource(localId, item.mediaType, "original", item.filename, item.mime, newUploadId())
            } else if (changed && original.state == "exported") {
                // A new edited resource supersedes any earlier one.
                resources.filter { it.role == "edited" }.forEach { store.supersede(it.id) }
                store.insertResource(localId, item.mediaType, "edited", item.filename, item.mime, newUploadId())
                note = " (changed since backup: sending it as edited)"
            }
            // The whole update, resources and dates, is one transaction.
            store.markPrepared(
                localId,
                MediaLibrary.mediaTypeName(item),
                // Taken time, or the added time when there is none.
                AssetDescriber.rfc3339(item.dateTakenMs ?: (item.dateAddedS * 1000)),
                modified,  // what "changed" is judged against next time
                AssetDescriber.rfc3339((item.dateModifiedS * 1000).toLong()),
                item.platformJson,
            )
        }
        NativeLog.debug("prepared $localId: ${item.filename}$note")
    }

    /** Encrypts one file to staged chunks on the export thread. */
    private fun beginExport(store: QueueStore, server: ServerInfo, resource: QueuedResource) {
        // Does nothing before the staging folder is known.
        val staging = stagingDir ?: return
        val item = MediaLibrary.item(context, resource.localId)
        // A file deleted before export marks its asset gone, and nothing is staged.
        if (item == null) {
            store.markGone(resource.localId)
            NativeLog.info("${resource.localId} was deleted before it was backed up")
            return
        }
        val active = ActiveExport(resource)
        // The chunk size is recorded on the resource before the export starts; seal requests send
        // it back to the desktop.
        store.markExporting(resource.id, server.chunkSize)
        export = active

        val upload = resource.uploadId
        val chunkSize = server.chunkSize
        val key = server.key
        val deviceId = server.deviceId
        // Each chunk is sealed with associated data from the device id, upload id, index and chunk
        // size, which ties the sealed bytes to that one chunk of that one upload.
        val seal: (Int, ByteArray) -> ByteArray = { index, plain ->
            PsCrypto.seal(key, plain, PsCrypto.Aad.chunk(deviceId, upload, index, chunkSize))
        }
        // The writer stops when active.cancelled is set, and posts each staged file to the engine
        // thread.
        val writer = ChunkWriter(upload, chunkSize, staging, { active.cancelled }, seal) { f -> engine.execute { chunkStaged(active, f) } }

        exportThread.execute {
            val result = runCatching {
                // use() closes the original's stream whether the copy succeeds or throws.
                MediaLibrary.openOriginal(context, item).use(writer::copy)
            }
            engine.execute { exportFinished(active, result) }
        }
    }

    /**
     * Runs on the engine thread for each chunk the writer finishes.
     */
    private fun chunkStaged(active: ActiveExport, chunk: StagedChunkFile) {
        val store = store
        if (export !== active || store == null) {
            // The export was cancelled while this chunk was being written.
            removeStagedFile(chunk.file)
            return
        }
        try {
            store.insertChunk(chunk.uploadId, chunk.index, chunk.size, chunk.sha256, file = chunk.file)
            // stagedBytes feeds only the status shown for the current export.
            active.stagedBytes += chunk.size
        } catch (e: Exception) {
            report("couldn't record a chunk: $e")
        }
        // A chunk recorded just now can be uploaded while later chunks are still being written.
        pump()
    }

    private fun exportFinished(active: ActiveExport, result: Result<ExportedResource>) {
        val store = store
        // A cancelled or replaced export leaves no result here; cancelExport has already reset its
        // resource.
        if (export !== active || store == null) return
        export = null
        // Locale.US keeps the decimal point a dot in the log, whatever the phone's language.
        val seconds = String.format(Locale.US, "%.1f", (System.currentTimeMillis() - active.startedAt) / 1000.0)
        try {
            val exported = result.getOrNull()
            if (exported != null) {
                store.markExported(active.resourceId, exported.size, exported.sha256, exported.chunkCount)
                NativeLog.info("exported ${active.filename}: ${exported.size} bytes in ${exported.chunkCount} chunks, $seconds s")
                // An edited export that matches an existing checksum is dropped as unchanged.
                if (active.role == "edited") dropUnchangedEdit(store, active, exported.sha256)
            } else {
                val cause = result.exceptionOrNull()
                // A failed export throws away every chunk it staged, including ones that were
                // already uploading.
                cancelTransfers("chunk:${active.uploadId}:")
                deleteStagedFiles(prefix = "${active.uploadId}.")
                val resource = store.resource(active.uploadId)
                if (resource != null) {
                    val message = "export of ${active.filename} failed: $cause"
                    // Retried with a fresh upload id, up to MAX_EXPORT_ATTEMPTS.
                    if (resource.attempts + 1 >= MAX_EXPORT_ATTEMPTS) {
                        failAsset(store, localId = active.localId, reason = message)
                    } else {
                        val delay = backoff(resource.attempts + 3)
                        store.resetResource(active.resourceId, uploadId = newUploadId(), bumpRestarts = false, countAttempt = true, delaySeconds = delay)
                        NativeLog.warn("$message; retrying in ${delay.toInt()} s")
                    }
                }
            }
        } catch (e: Exception) {
            report("after export: $e")
        }
        pump()
    }

    /** An edit whose checksum matches another resource of the asset is not a change: drop it. */
    private fun dropUnchangedEdit(store: QueueStore, active: ActiveExport, sha256: String) {
        // The checksum is compared with every other resource of the asset. The first match drops
        // this edit and its staged chunks.
        for (other in store.resources(active.localId).filter { it.id != active.resourceId }) {
            if (other.sha256 != sha256) continue
            cancelTransfers("chunk:${active.uploadId}:")
            deleteStagedFiles(prefix = "${active.uploadId}.")
            store.deleteChunks(active.uploadId)
            store.supersede(active.resourceId)
            NativeLog.info("${active.filename} is unchanged; nothing new to back up")
            return
        }
    }

    private fun cancelExport(active: ActiveExport) {
        // export is set to null first, so chunkStaged and exportFinished from the writer see a
        // different export and discard their work.
        export = null
        active.cancelled = true // the chunk writer checks this and stops
        cancelTransfers("chunk:${active.uploadId}:")
        deleteStagedFiles(prefix = "${active.uploadId}.")
        // A failed reset is ignored; launch recovery resets resources left in exporting.
        try { store?.resetResource(active.resourceId, uploadId = newUploadId(), bumpRestarts = false, countAttempt = false, delaySeconds = 0.0) } catch (_: Throwable) {}
    }

    private fun cancelTransfers(prefix: String) {
        // filter copies the matching keys first, so entries can be removed while iterating.
        for (key in inFlight.keys.filter { it.startsWith(prefix) }) inFlight.remove(key)?.cancel()
    }

    private fun removeStagedFile(name: String) {
        // A name that doesn't exist is simply not deleted.
        stagingDir?.let { File(it, name).delete() }
    }

    private fun deleteStagedFiles(prefix: String) {
        val dir = stagingDir ?: return
        // An unreadable folder gives null, and nothing is deleted.
        dir.listFiles()?.forEach { if (it.name.startsWith(prefix)) it.delete() }
    }

    /**
     * The resource's fields are copied when the export starts, so later store changes don't alter
     * what the callbacks compare.
     */
    private class ActiveExport(resource: QueuedResource) {
        val resourceId: Long = resource.id
        val uploadId: String = resource.uploadId
        val localId: String = resource.localId
        val filename: String = resource.filename
        val role: String = resource.role
        val startedAt = System.currentTimeMillis()
        var stagedBytes = 0L
        /**
         * Written on the engine thread and read by the export thread through ChunkWriter's check,
         * so it is volatile.
         */
        @Volatile var cancelled = false
    }

    /**
     * version is what derivedSent and derivedDone record against; packs shrinks as each kind is
     * accepted.
     */
    private class MadeDerived(val localId: String, val version: Double, val packs: MutableMap<String, ByteArray>)

    /**
     * A random UUID, so every restart and retry gets an upload id the desktop hasn't seen.
     */
    private fun newUploadId(): String = UUID.randomUUID().toString()
    // ----- status -----

    /** Whether the app is exempt from battery optimisation. */
    private fun batteryUnrestricted(): Boolean {
        /**
         * If the service is unavailable, the app counts as restricted.
         */
        val power = context.getSystemService(android.os.PowerManager::class.java) ?: return false
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    // Free space on the app's storage; when it can't be read, it counts as plenty.
    private fun freeDiskBytes(): Long =
        runCatching { android.os.StatFs(context.filesDir.path).availableBytes }.getOrDefault(Long.MAX_VALUE)

    private fun report(message: String) {
        // The message is logged only when it differs from the last one, but lastError and the
        // status are updated every time.
        if (message != lastError) NativeLog.warn(message)
        lastError = message
        publishStatus()
    }

    /**
     * The current step: "paused", "connecting", "exporting", "uploading" while requests are in flight,
     * "confirming" while assets wait for the desktop to confirm them, otherwise "idle".
     */
    private fun phase(): String {
        // The first matching condition wins: a running export shows as "exporting" even with
        // uploads in flight.
        if (!running) return "paused"
        if (server == null) return "connecting"
        if (export != null) return "exporting"
        if (inFlight.isNotEmpty()) return "uploading"

        val store = store
        // An unreadable count counts as zero, giving "idle".
        val committing = try { store?.countAssets(listOf("committing")) } catch (_: Throwable) { null } ?: 0
        return if (committing > 0) "confirming" else "idle"
    }

    private fun buildStatus(): Map<String, Any> {
        val status = mutableMapOf<String, Any>(
            "running" to running,
            "connected" to (server != null),
            "phase" to phase(),
            "permission" to MediaAccess.current(context),
            "inFlight" to inFlight.size,
            "bytesSent" to bytesSent.get().toDouble(),
            "inBackground" to false,
            "batteryUnrestricted" to batteryUnrestricted(),
        )
        val store = store
        // On a store error the remaining store fields are left out; fields set before the error
        // stay.
        try {
            if (store != null) {
                status["counts"] = store.stateCounts()
                status["stagedBytes"] = store.stagedBytes().toDouble()
                status["failures"] = store.recentFailures(5)
                status["derivedLeft"] = store.derivedLeft()
                status["heldByLimit"] = heldByLimit(store)
                status["leftOut"] = store.leftOutCount()
                // The display names of the folders left out, sorted.
                status["leftOutFolders"] = StoredSettings.leftOutFolders(context).values.sorted()
            }
        } catch (_: Throwable) {}
        server?.let {
          status["serverId"] = it.serverId

          // "relay" or "lan", from the connection's path.
          status["path"] = if (it.viaRelay) "relay" else "lan"
        }

        status["allowMobileData"] = StoredSettings.allowMobileData(context)
        limit?.let { status["limit"] = it }
        lastError?.let { status["lastError"] = it }
        versionProblem?.let { status["versionProblem"] = it }
        export?.let {
          status["exporting"] = mapOf(
              "filename" to it.filename,
              "stagedBytes" to it.stagedBytes.toDouble(),
              "downloadProgress" to 0.0,
            )
        }
        return status
    }

    /** At most one event per 500 ms; a delayed one is scheduled on the engine thread. */
    private fun publishStatus() {
        if (statusListener == null) return
        // Example: the last event was 200 ms ago, so wait is 300 ms and one delayed publish is
        // scheduled. Calls in the meantime do nothing, and the delayed one builds the status as it
        // is then.
        val wait = 500 - (System.currentTimeMillis() - lastPublish)
        if (wait <= 0) {
            lastPublish = System.currentTimeMillis()
            statusListener?.invoke(buildStatus())
        } else if (!publishScheduled) {
            publishScheduled = true
            engine.schedule({ publishScheduled = false; publishStatus() }, wait, TimeUnit.MILLISECONDS)
        }
    }

    fun platformSummary(): String = "Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT}), " +
        "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"

    /**
     * Set once by init(). Every method that uses it needs init to have run first.
     */
    private lateinit var context: Context

    /**
     * The outcome of decide(): retry after a delay in seconds, restart the upload under a new id,
     * or give up.
     */
    private sealed class Decision {
        class Retry(val after: Double) : Decision()
        data object Restart : Decision()
        data object GiveUp : Decision()
    }

    /** What checking the desktop at an address found. */
    private sealed class DesktopCheck {
        /** The paired desktop answered and accepts this phone. */
        class Ready(val info: JSONObject) : DesktopCheck()

        /** The desktop removed this phone. */
        data object Revoked : DesktopCheck()

        /** The desktop hasn't allowed this phone yet. */
        data object Pending : DesktopCheck()

        /** The request failed or its answer couldn't be trusted. */
        class Failed(val result: HttpResult) : DesktopCheck()

        /** The address answered as a different desktop. */
        class WrongDesktop(val why: String) : DesktopCheck()

        /** Everything the paired desktop itself said about this phone. */
        fun isAnswer(): Boolean = this is Ready || this is Revoked || this is Pending
    }
}

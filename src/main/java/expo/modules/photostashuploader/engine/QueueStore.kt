/*
 * Keeps an upload queue in one SQLite file with three tables. Assets move through states such as
 * lookup, queued, active, committing, stored, failed and freed. Resources are an asset's exported
 * files, each with a unique upload id, and chunks are staged pieces of a resource keyed by upload
 * id and index. Callers move rows along: recordScan adds assets, lookup queues them or adopts them
 * as stored, markPrepared makes them active, resources are exported and sealed,
 * promoteToCommitting and markStored settle them, and derived-file and free-up steps follow. All
 * methods share one lazily opened connection, and transaction groups multi-step writes.
 */
package expo.modules.photostashuploader.engine

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/** File-backed queue. */
internal class QueueStore(context: Context, file: File) :
    SQLiteOpenHelper(context.applicationContext, file.path, null, 4) {

    /**
     * Opened on first use, so building the store does no disk work. Getting writableDatabase is
     * also what runs onCreate or onUpgrade. Every query and write in the class goes through this
     * single connection.
     */
    private val db: SQLiteDatabase by lazy { writableDatabase }

    /**
     * Seconds since the epoch with a millisecond fraction, for example 12345 ms gives 12.345. The
     * next_attempt_at, derived_next_at and updated_at columns all hold this same unit, so
     * comparisons against now stay consistent.
     */
    private val now: Double get() = System.currentTimeMillis() / 1000.0

    /**
     * Write-ahead logging lets reads run while a write is in progress, and foreign keys make a
     * deleted asset take its resources with it. Both are set in onConfigure because that hook
     * runs before the database is used.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.enableWriteAheadLogging()
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Builds the schema for a new file at version 4. It already includes the columns that
     * onUpgrade adds, so fresh and upgraded files end up with the same assets columns.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL(
            """
      CREATE TABLE assets (
        local_id TEXT PRIMARY KEY,
        asset_key TEXT NOT NULL UNIQUE,
        state TEXT NOT NULL,
        created_ts REAL NOT NULL,
        modified_ts REAL,
        modified_at TEXT,
        media_type TEXT,
        captured_at TEXT,
        platform_json TEXT,
        manifest_sent INTEGER NOT NULL DEFAULT 0,
        recheck INTEGER NOT NULL DEFAULT 0,
        attempts INTEGER NOT NULL DEFAULT 0,
        next_attempt_at REAL NOT NULL DEFAULT 0,
        last_error TEXT,
        updated_at REAL NOT NULL,
        derived_for REAL,
        derived_todo TEXT,
        derived_attempts INTEGER NOT NULL DEFAULT 0,
        derived_next_at REAL NOT NULL DEFAULT 0,
        derived_source TEXT,
        left_out INTEGER NOT NULL DEFAULT 0
      )
      """,
        )
        // Matches the queries that filter by state and sort by created_ts, such as the lookup and
        // next-queued selections.
        db.execSQL("CREATE INDEX assets_by_state ON assets(state, created_ts)")
        // upload_id is UNIQUE, so resource(uploadId), markSealAcked and the chunk joins each
        // resolve to at most one resource.
        db.execSQL(
            """
      CREATE TABLE resources (
        id INTEGER PRIMARY KEY,
        local_id TEXT NOT NULL REFERENCES assets(local_id) ON DELETE CASCADE,
        type INTEGER NOT NULL,
        role TEXT NOT NULL,
        filename TEXT NOT NULL,
        mime TEXT,
        state TEXT NOT NULL,
        upload_id TEXT NOT NULL UNIQUE,
        chunk_size INTEGER NOT NULL DEFAULT 0,
        size INTEGER,
        sha256 TEXT,
        chunk_count INTEGER,
        seal_acked INTEGER NOT NULL DEFAULT 0,
        attempts INTEGER NOT NULL DEFAULT 0,
        restarts INTEGER NOT NULL DEFAULT 0,
        next_attempt_at REAL NOT NULL DEFAULT 0
      )
      """,
        )
        // Serves resources(localId) and the joins from assets to resources on local_id.
        db.execSQL("CREATE INDEX resources_by_asset ON resources(local_id)")
        // Chunks link to resources only through upload_id, with no foreign key, so resetResource
        // and deleteChunks remove them explicitly. The composite key lets insertChunk overwrite an
        // index.
        db.execSQL(
            """
      CREATE TABLE chunks (
        upload_id TEXT NOT NULL,
        idx INTEGER NOT NULL,
        size INTEGER NOT NULL,
        sha256 TEXT NOT NULL,
        file TEXT NOT NULL,
        attempts INTEGER NOT NULL DEFAULT 0,
        next_attempt_at REAL NOT NULL DEFAULT 0,
        PRIMARY KEY (upload_id, idx)
      )
      """,
        )
    }

    /**
     * The steps check only oldVersion, so a version 1 file runs all three blocks in order, and a
     * version 3 file only adds left_out. Columns are only added, so existing rows keep their data
     * and take the defaults.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE assets ADD COLUMN derived_for REAL")
            db.execSQL("ALTER TABLE assets ADD COLUMN derived_todo TEXT")
            db.execSQL("ALTER TABLE assets ADD COLUMN derived_attempts INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE assets ADD COLUMN derived_next_at REAL NOT NULL DEFAULT 0")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE assets ADD COLUMN derived_source TEXT")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE assets ADD COLUMN left_out INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * setTransactionSuccessful is reached only when body returns, so an exception rolls back every
     * write body made. A return@transaction inside body counts as a normal return and commits
     * whatever ran before it.
     */
    fun <T> transaction(body: () -> T): T {
        db.beginTransaction()
        try {
            val result = body()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Every argument is bound as text, with null kept as null. Comparisons against REAL or INTEGER
     * columns still work because SQLite applies the column's numeric affinity to the text. The
     * cursor is closed by use even if read throws.
     */
    private fun <T> query(sql: String, args: List<Any?>, read: (Cursor) -> T): List<T> {
        val params = args.map { it?.toString() }.toTypedArray()
        db.rawQuery(sql, params).use { cursor ->
            val out = mutableListOf<T>()
            while (cursor.moveToNext()) {
                out.add(read(cursor))
            }
            return out
        }
    }

    /**
     * Runs the full query and keeps only the first row. Callers that could match many rows add
     * LIMIT 1 themselves.
     */
    private fun <T> queryOne(sql: String, args: List<Any?>, read: (Cursor) -> T): T? =
        query(sql, args, read).firstOrNull()

    /**
     * Unlike query, this binds by type, so numbers stay numeric and Booleans become 0 or 1. Any
     * other type falls back to toString. Bind indexes are 1-based, hence i + 1. The result is
     * executeUpdateDelete's count of affected rows.
     */
    private fun run(sql: String, args: List<Any?> = emptyList()): Int =
        db.compileStatement(sql).use { statement ->
            args.forEachIndexed { i, arg ->
                when (arg) {
                    // SQL NULL clears columns such as modified_at or derived_source.
                    null -> statement.bindNull(i + 1)
                    is String -> statement.bindString(i + 1, arg)
                    is Int -> statement.bindLong(i + 1, arg.toLong())
                    is Long -> statement.bindLong(i + 1, arg)
                    is Double -> statement.bindDouble(i + 1, arg)
                    is Boolean -> statement.bindLong(i + 1, if (arg) 1L else 0L)
                    else -> statement.bindString(i + 1, arg.toString())
                }
            }
            statement.executeUpdateDelete()
        }

    // meta

    fun meta(key: String): String? =
        queryOne("SELECT value FROM meta WHERE key = ?", listOf(key)) { it.text("value") }

    /**
     * A non-null value is an upsert on key. A null value deletes the row, so meta(key) then
     * returns null, just as for a key never set.
     */
    fun setMeta(key: String, value: String?) {
        if (value != null) {
            run(
                "INSERT INTO meta (key, value) VALUES (?, ?) " +
                    "ON CONFLICT(key) DO UPDATE SET value = excluded.value",
                listOf(key, value),
            )
        } else {
            run("DELETE FROM meta WHERE key = ?", listOf(key))
        }
    }

    // scans

    /** Inserts new assets and requeues settled ones whose content changed. Returns how many were added or requeued. */
    fun recordScan(scanned: List<ScannedAsset>, assetKey: (String) -> String): Int =
        transaction {
            // Counts both newly inserted assets and settled assets that were requeued.
            var added = 0
            for (asset in scanned) {
                // The stored state and modified_ts decide whether this scanned asset is inserted,
                // requeued, flagged or skipped.
                val current = queryOne(
                    "SELECT state, modified_ts FROM assets WHERE local_id = ?",
                    listOf(asset.localId),
                ) { Pair(it.text("state"), it.double("modified_ts")) }
                // An unseen local id enters the lookup state, with its asset key from the caller's
                // function. It counts as added.
                if (current == null) {
                    run(
                        "INSERT INTO assets (local_id, asset_key, state, created_ts, modified_ts, updated_at) " +
                            "VALUES (?, ?, 'lookup', ?, ?, ?)",
                        listOf(asset.localId, assetKey(asset.localId), asset.createdTs, asset.modifiedTs, now),
                    )
                    added++
                    continue
                }
                // With no recorded modified_ts there is nothing to compare against, so a change
                // cannot be detected and the row is skipped.
                val oldModified = current.second ?: continue
                // An unknown new timestamp or an equal one is treated as unchanged.
                if (asset.modifiedTs == null || asset.modifiedTs == oldModified) continue
                // Example: the row holds 100.0 and the scan reports 150.0. A failed, stored or
                // gone row becomes queued with its counters and derived_todo cleared, adding one
                // to the count. An active or committing row only gets recheck set. Rows in any
                // other state stay as they are.
                when (current.first) {
                    "failed", "stored", "gone" -> {
                        run(
                            "UPDATE assets SET state = 'queued', attempts = 0, next_attempt_at = 0, " +
                                "last_error = NULL, derived_todo = NULL, updated_at = ? WHERE local_id = ?",
                            listOf(now, asset.localId),
                        )
                        added++
                    }
                    "active", "committing" -> run(
                        "UPDATE assets SET recheck = 1 WHERE local_id = ?",
                        listOf(asset.localId),
                    )
                    else -> {}
                }
            }
            // The transaction commits all inserts and requeues together, and this count is its
            // result.
            added
        }

    /**
     * Both waiting states count, whether or not the asset is left out.
     */
    fun queuedLocalIds(): List<String> =
        query("SELECT local_id FROM assets WHERE state IN ('lookup', 'queued')", emptyList()) {
            it.text("local_id").orEmpty()
        }

    /** Drops assets still waiting for lookup or upload. Assets in later states stay. */
    fun forgetDeleted(localIds: Collection<String>) {
        // A single transaction commits the whole list at once.
        transaction {
            for (localId in localIds) {
                // Chunks have no foreign key, so a dropped asset's chunks go first; the resources
                // follow the asset through the cascade.
                run(
                    "DELETE FROM chunks WHERE upload_id IN (SELECT r.upload_id FROM resources r JOIN assets a " +
                        "ON a.local_id = r.local_id WHERE a.local_id = ? AND a.state IN ('lookup', 'queued'))",
                    listOf(localId),
                )
                // The state guard keeps assets that have already moved to active or a later state.
                run(
                    "DELETE FROM assets WHERE local_id = ? AND state IN ('lookup', 'queued')",
                    listOf(localId),
                )
            }
        }
    }

    // checks

    /** Newest first. */
    fun assetsToLookUp(limit: Int): List<QueuedAsset> =
        query(
            "SELECT * FROM assets WHERE state = 'lookup' AND left_out = 0 " +
                "ORDER BY created_ts DESC LIMIT $limit",
            emptyList(),
        ) { it.toAsset() }

    /** Replaces the current left-out set with [localIds]. */
    fun setLeftOut(localIds: Set<String>) {
        // Clearing and setting happen in one transaction, so readers never see an empty set in
        // between. Example: old {a,b} and new {b,c} leave b and c flagged. Ids that have no asset
        // row change nothing.
        transaction {
            // Resets every currently flagged row before the new set is applied.
            run("UPDATE assets SET left_out = 0 WHERE left_out = 1")
            for (localId in localIds) {
                run("UPDATE assets SET left_out = 1 WHERE local_id = ?", listOf(localId))
            }
        }
    }

    /** Assets waiting for lookup or upload that are left out. */
    fun leftOutCount(): Int =
        queryOne(
            "SELECT COUNT(*) AS n FROM assets WHERE left_out = 1 " +
                "AND state IN ('lookup', 'queued')",
            emptyList(),
        ) { it.long("n") }?.toInt() ?: 0

    /** How many queued assets are in line to upload. */
    fun countQueuedToDo(): Int =
        queryOne(
            "SELECT COUNT(*) AS n FROM assets WHERE state = 'queued' AND left_out = 0",
            emptyList(),
        ) { it.long("n") }?.toInt() ?: 0

    /**
     * The state guard makes a repeated call, or a call for an asset that has already moved on,
     * change nothing.
     */
    fun lookupDone(localId: String) {
        run(
            "UPDATE assets SET state = 'queued', updated_at = ? " +
                "WHERE local_id = ? AND state = 'lookup'",
            listOf(now, localId),
        )
    }

    /**
     * The server knows this asset already. Record that, and keep a resource
     * row for the original export.
     */
    fun adoptStored(
        localId: String,
        modifiedAt: String?,
        original: KnownResource,
        uploadId: String,
    ) {
        // The asset goes straight to stored, with manifest_sent 1 and its retry fields cleared,
        // because the server already has it.
        transaction {
            val moved = run(
                """
        UPDATE assets SET state = 'stored', modified_at = ?, manifest_sent = 1, attempts = 0, next_attempt_at = 0,
          last_error = NULL, updated_at = ?
        WHERE local_id = ? AND state = 'lookup'
        """,
                listOf(modifiedAt, now, localId),
            )
            // Zero rows moved means the asset was not in lookup, or no longer exists. Skipping the
            // insert then prevents a second original resource for the same asset.
            if (moved == 0) return@transaction
            // The row is inserted already exported and seal-acknowledged, so the export and seal
            // queries pass over it. A duplicate upload id makes the insert throw, which also rolls
            // back the state change above. MIME types starting with video/ give type 3, and
            // anything else, including null, gives 1.
            run(
                """
        INSERT INTO resources (local_id, type, role, filename, mime, state, upload_id, size, sha256, seal_acked)
        VALUES (?, ?, 'original', ?, ?, 'exported', ?, ?, ?, 1)
        """,
                listOf(
                    localId,
                    if ((original.mime ?: "").startsWith("video/")) 3 else 1,
                    original.filename,
                    original.mime,
                    uploadId,
                    original.size,
                    original.sha256,
                ),
            )
        }
    }

    // assets

    fun asset(localId: String): QueuedAsset? =
        queryOne("SELECT * FROM assets WHERE local_id = ?", listOf(localId)) { it.toAsset() }

    /**
     * asset_key is UNIQUE, so this returns at most one asset.
     */
    fun assetByKey(assetKey: String): QueuedAsset? =
        queryOne("SELECT * FROM assets WHERE asset_key = ?", listOf(assetKey)) { it.toAsset() }

    /** Newest unsent asset whose retry time has come, optionally floored by creation date. */
    fun nextQueuedAsset(createdAfter: Double? = null): String? {
        // The optional bound is strict. For example, createdAfter 50.0 excludes an asset created
        // at exactly 50.0.
        val extra = if (createdAfter != null) "AND created_ts > ?" else ""
        // The argument order follows the placeholders: now for next_attempt_at first, then the
        // creation bound.
        val args: List<Any?> =
            if (createdAfter != null) listOf(now, createdAfter) else listOf(now)
        return queryOne(
            "SELECT local_id FROM assets WHERE state = 'queued' AND left_out = 0 " +
                "AND next_attempt_at <= ? $extra ORDER BY created_ts DESC LIMIT 1",
            args,
        ) { it.text("local_id") }
    }

    /** Unsent assets created no later than [since], excluding ones left out. */
    fun countQueuedNotAfter(since: Double): Int =
        queryOne(
            "SELECT COUNT(*) AS n FROM assets WHERE state = 'queued' AND left_out = 0 AND (created_ts IS NULL OR created_ts <= ?)",
            listOf(since),
        ) { it.long("n") }?.toInt() ?: 0

    /**
     * The query gets one placeholder per requested state.
     */
    fun countAssets(states: List<String>): Int =
        queryOne(
            "SELECT COUNT(*) AS n FROM assets WHERE state IN (" +
                states.joinToString(",") { "?" } + ")",
            states,
        ) { it.long("n") }?.toInt() ?: 0

    /**
     * The result of query is discarded. The read lambda fills counts as a side effect, and a null
     * state is counted under "?".
     */
    fun stateCounts(): Map<String, Int> {
        val counts = mutableMapOf<String, Int>()
        query("SELECT state, COUNT(*) AS n FROM assets GROUP BY state", emptyList()) {
            counts[it.text("state") ?: "?"] = (it.long("n") ?: 0L).toInt()
        }
        return counts
    }

    /**
     * Each entry reads "localId: error", with the most recently updated failure first.
     */
    fun recentFailures(limit: Int): List<String> =
        query(
            "SELECT local_id, last_error FROM assets WHERE state = 'failed' " +
                "ORDER BY updated_at DESC LIMIT $limit",
            emptyList(),
        ) { "${it.text("local_id") ?: "?"}: ${it.text("last_error") ?: "unknown error"}" }

    // export + manifest

    fun markPrepared(
        localId: String,
        mediaType: String,
        capturedAt: String?,
        modifiedTs: Double?,
        modifiedAt: String?,
        platformJson: String?,
    ) {
        // There is no state guard, so any row becomes active. manifest_sent and recheck are
        // cleared because a manifest for the modified_ts recorded here has not been sent yet.
        run(
            """
      UPDATE assets SET state = 'active', media_type = ?, captured_at = ?, modified_ts = ?, modified_at = ?,
        platform_json = ?, manifest_sent = 0, recheck = 0, updated_at = ?
      WHERE local_id = ?
      """,
            listOf(mediaType, capturedAt, modifiedTs, modifiedAt, platformJson, now, localId),
        )
    }

    /** Active assets without a sent manifest whose exports are done, newest first. */
    fun assetsNeedingManifest(limit: Int): List<QueuedAsset> =
        query(
            """
      SELECT a.* FROM assets a
      WHERE a.state = 'active' AND a.manifest_sent = 0
        AND NOT EXISTS (SELECT 1 FROM resources r WHERE r.local_id = a.local_id
                        AND r.state IN ('pending', 'exporting'))
      ORDER BY a.created_ts DESC LIMIT $limit
      """,
            emptyList(),
        ) { it.toAsset() }

    /**
     * Resets the attempts that deferManifest counted up.
     */
    fun markManifestSent(localId: String) {
        run(
            "UPDATE assets SET manifest_sent = 1, attempts = 0, last_error = NULL, updated_at = ? WHERE local_id = ?",
            listOf(now, localId),
        )
    }

    /**
     * Pulls a committing asset back to active, so promoteToCommitting has to succeed again after
     * the manifest is re-sent.
     */
    fun needManifestAgain(localId: String) {
        run(
            "UPDATE assets SET state = 'active', manifest_sent = 0, updated_at = ? " +
                "WHERE local_id = ? AND state IN ('active', 'committing')",
            listOf(now, localId),
        )
    }

    /**
     * Moves active assets with a sent manifest to committing once every live
     * resource is exported, sealed and has no staged chunks left.
     */
    fun promoteToCommitting() {
        // A resource blocks promotion unless it is superseded, or it is exported, sealed and has
        // no chunk rows. Example: one live sealed resource with a leftover chunk keeps the asset
        // active. An asset with no live resources qualifies, because NOT EXISTS finds nothing.
        run(
            """
      UPDATE assets SET state = 'committing', updated_at = ?
      WHERE state = 'active' AND manifest_sent = 1
        AND NOT EXISTS (
          SELECT 1 FROM resources r WHERE r.local_id = assets.local_id AND r.state != 'superseded'
            AND (r.state != 'exported' OR r.seal_acked = 0
                 OR EXISTS (SELECT 1 FROM chunks c WHERE c.upload_id = r.upload_id)))
      """,
            listOf(now),
        )
    }

    /**
     * Keys come newest first, capped at limit.
     */
    fun assetKeys(state: String, limit: Int): List<String> =
        query(
            "SELECT asset_key FROM assets WHERE state = ? ORDER BY created_ts DESC LIMIT $limit",
            listOf(state),
        ) { it.text("asset_key").orEmpty() }

    /**
     * There is no state guard. The recheck flag decides the outcome, and it is cleared together
     * with all retry and derived-file progress.
     */
    fun markStored(localId: String) {
        // A change during upload means these bytes are outdated.
        run(
            "UPDATE assets SET state = CASE WHEN recheck = 1 THEN 'queued' ELSE 'stored' END, " +
                "recheck = 0, attempts = 0, next_attempt_at = 0, last_error = NULL, " +
                "derived_todo = NULL, derived_attempts = 0, derived_next_at = 0, updated_at = ? " +
                "WHERE local_id = ?",
            listOf(now, localId),
        )
    }

    /**
     * attempts is left as it is. last_error feeds recentFailures.
     */
    fun markFailed(localId: String, error: String) {
        run(
            "UPDATE assets SET state = 'failed', last_error = ?, updated_at = ? WHERE local_id = ?",
            listOf(error, now, localId),
        )
    }

    /**
     * Only the state and updated_at change. Retry fields keep their values.
     */
    fun markGone(localId: String) {
        run("UPDATE assets SET state = 'gone', updated_at = ? WHERE local_id = ?", listOf(now, localId))
    }

    /**
     * Clears recheck and the retry and derived fields, so a later scan that requeues nothing
     * leaves no stale work behind.
     */
    fun markRemoved(localId: String) {
        run(
            "UPDATE assets SET state = 'removed', recheck = 0, attempts = 0, next_attempt_at = 0, last_error = NULL, " +
                "derived_todo = NULL, updated_at = ? WHERE local_id = ?",
            listOf(now, localId),
        )
    }

    /**
     * Puts the asset back to queued with a retry time. For example, seconds 30 at now 1000.0
     * stores 1030.0, and nextQueuedAsset skips the asset until then.
     */
    fun deferAsset(localId: String, seconds: Double, error: String) {
        run(
            "UPDATE assets SET state = 'queued', attempts = attempts + 1, next_attempt_at = ?, " +
                "last_error = ?, updated_at = ? WHERE local_id = ?",
            listOf(now + seconds, error, now, localId),
        )
    }

    /**
     * Keeps the state and shares the attempts counter with deferAsset.
     */
    fun deferManifest(localId: String, seconds: Double, error: String) {
        run(
            "UPDATE assets SET attempts = attempts + 1, next_attempt_at = ?, last_error = ?, updated_at = ? " +
                "WHERE local_id = ?",
            listOf(now + seconds, error, now, localId),
        )
    }

    /** Requeues failed assets and resets their resources' retry counters. */
    fun retryFailed(): Int =
        transaction {
            // Resources are reset first, while their assets are still failed, because the subquery
            // selects by that state. In the opposite order it would match nothing.
            run(
                "UPDATE resources SET attempts = 0, restarts = 0, next_attempt_at = 0 " +
                    "WHERE local_id IN (SELECT local_id FROM assets WHERE state = 'failed')",
            )
            // The number of requeued assets becomes the transaction's result.
            run(
                "UPDATE assets SET state = 'queued', attempts = 0, next_attempt_at = 0, " +
                    "last_error = NULL, updated_at = ? WHERE state = 'failed'",
                listOf(now),
            )
        }

    // derived

    /** Stored assets whose derived files haven't been checked for their current version. */
    fun assetsToCheckDerived(limit: Int): List<QueuedAsset> =
        query(
            """
      SELECT * FROM assets WHERE state = 'stored' AND derived_todo IS NULL
        AND (derived_for IS NULL OR derived_for != COALESCE(modified_ts, -1))
      ORDER BY created_ts DESC LIMIT $limit
      """,
            emptyList(),
        ) { it.toAsset() }

    /**
     * An empty kinds list finishes at once through derivedDone. Otherwise the kinds are stored
     * comma-joined, so kind names must not contain commas. The version guard ignores the call if
     * modified_ts has changed since the check, with a null modified_ts matched as -1.
     */
    fun derivedChecked(localId: String, version: Double, kinds: List<String>, source: String?) {
        if (kinds.isEmpty()) derivedDone(localId, version) else run(
            """
        UPDATE assets SET derived_todo = ?, derived_source = ?, derived_attempts = 0, derived_next_at = 0
        WHERE local_id = ? AND state = 'stored' AND COALESCE(modified_ts, -1) = ?
        """,
            listOf(kinds.joinToString(","), source, localId, version),
        )
    }

    /**
     * The skip ids are excluded, and their placeholders follow the one for now in the argument
     * list.
     */
    fun nextDerivedToMake(skip: Collection<String>): QueuedAsset? {
        val exclusion = if (skip.isEmpty()) "" else
            "AND local_id NOT IN (" + skip.joinToString(",") { "?" } + ")"
        return queryOne(
            """
      SELECT * FROM assets WHERE state = 'stored' AND derived_todo IS NOT NULL AND derived_next_at <= ? $exclusion
      ORDER BY created_ts DESC LIMIT 1
      """,
            listOf<Any?>(now) + skip,
        ) { it.toAsset() }
    }

    /**
     * The read and the update share a transaction, so two sent kinds cannot overwrite each other's
     * list.
     */
    fun derivedSent(localId: String, version: Double, kind: String) {
        transaction {
            val status = queryOne(
                "SELECT derived_todo, modified_ts FROM assets WHERE local_id = ? AND state = 'stored'",
                listOf(localId),
            ) { Pair(it.text("derived_todo"), it.double("modified_ts") ?: -1.0) } ?: return@transaction
            // A different version means the asset changed after the check, so this result is
            // ignored.
            if (status.second != version) return@transaction
            val todo = (status.first ?: return@transaction)
                .split(",").filter { it.isNotEmpty() && it != kind }
            if (todo.isEmpty()) derivedDone(localId, version)
            else run(
                "UPDATE assets SET derived_todo = ? WHERE local_id = ?",
                listOf(todo.joinToString(","), localId),
            )
        }
    }

    /**
     * Setting derived_for to the version marks this version as checked. The guard skips the call
     * if the asset changed in the meantime.
     */
    fun derivedDone(localId: String, version: Double) {
        run(
            """
      UPDATE assets SET derived_for = ?, derived_todo = NULL, derived_attempts = 0, derived_next_at = 0
      WHERE local_id = ? AND state = 'stored' AND COALESCE(modified_ts, -1) = ?
      """,
            listOf(version, localId, version),
        )
    }

    /**
     * With countAttempt false the retry time moves later but derived_attempts stays the same.
     */
    fun deferDerived(localId: String, seconds: Double, countAttempt: Boolean) {
        run(
            "UPDATE assets SET derived_attempts = derived_attempts + ?, derived_next_at = ? WHERE local_id = ?",
            listOf(if (countAttempt) 1 else 0, now + seconds, localId),
        )
    }

    /**
     * Counts stored assets whose derived work is still pending or whose current version is not yet
     * checked.
     */
    fun derivedLeft(): Int =
        queryOne(
            """
      SELECT COUNT(*) AS n FROM assets WHERE state = 'stored'
        AND (derived_todo IS NOT NULL OR derived_for IS NULL OR derived_for != COALESCE(modified_ts, -1))
      """,
            emptyList(),
        ) { it.long("n") }?.toInt() ?: 0

    /**
     * Uses the same filter as nextDerivedToMake without the skip list, to tell whether any work is
     * due now.
     */
    fun derivedToMakeNow(): Boolean =
        queryOne(
            "SELECT 1 AS n FROM assets WHERE state = 'stored' AND derived_todo IS NOT NULL AND derived_next_at <= ? LIMIT 1",
            listOf(now),
        ) { it.long("n") } != null

    // free up

    fun freeUpCandidates(): List<FreeUpCandidate> {
        // Oldest assets come first, limited to stored rows whose derived work is finished.
        val rows = query(
            """
      SELECT local_id, asset_key, modified_ts, derived_for FROM assets
      WHERE state = 'stored' AND derived_todo IS NULL AND derived_for IS NOT NULL
      ORDER BY created_ts
      """,
            emptyList(),
        ) {
            // Each row is packed as a list and unpacked by position below.
            listOf<Any?>(
                it.text("local_id"),
                it.text("asset_key"),
                it.double("modified_ts"),
                it.double("derived_for"),
            )
        }
        // Rows with a null id or key are dropped.
        return rows.mapNotNull { row ->
            val localId = row[0] as? String ?: return@mapNotNull null
            val assetKey = row[1] as? String ?: return@mapNotNull null
            // derived_for must equal modified_ts, with null compared as -1.0. Otherwise the
            // derived files belong to an older version. For example, modified_ts 150.0 with
            // derived_for 100.0 is dropped.
            val modifiedTs = row[2] as Double?
            if (row[3] != (modifiedTs ?: -1.0)) return@mapNotNull null
            // Only resources that have a hash count, and superseded ones are excluded. A missing
            // size adds 0 to the total, and an asset with no hashed resources is not a candidate.
            val resources = resources(localId).filter { it.sha256 != null }
            if (resources.isEmpty()) null
            else FreeUpCandidate(localId, assetKey, modifiedTs, resources.sumOf { it.size ?: 0L },
                resources.mapNotNull { it.sha256 })
        }
    }

    /**
     * The stored guard leaves any asset that has moved on since it was chosen.
     */
    fun markFreed(localIds: Collection<String>) {
        transaction {
            for (localId in localIds) {
                run(
                    "UPDATE assets SET state = 'freed', updated_at = ? WHERE local_id = ? AND state = 'stored'",
                    listOf(now, localId),
                )
            }
        }
    }

    fun freedAssetKeys(): Set<String> =
        query("SELECT asset_key FROM assets WHERE state = 'freed'", emptyList()) {
            it.text("asset_key").orEmpty()
        }.toSet()

    // resources

    fun resources(localId: String, includeSuperseded: Boolean = false): List<QueuedResource> =
        query(
            "SELECT * FROM resources WHERE local_id = ? " +
                (if (includeSuperseded) "" else "AND state != 'superseded'") + " ORDER BY id",
            listOf(localId),
        ) { it.toResource() }

    /**
     * upload_id is UNIQUE, so this returns at most one resource, including a superseded one.
     */
    fun resource(uploadId: String): QueuedResource? =
        queryOne("SELECT * FROM resources WHERE upload_id = ?", listOf(uploadId)) { it.toResource() }

    /**
     * New resources start as pending, which is the state nextResourceToExport picks up.
     */
    fun insertResource(
        localId: String,
        type: Int,
        role: String,
        filename: String,
        mime: String?,
        uploadId: String,
    ) {
        run(
            "INSERT INTO resources (local_id, type, role, filename, mime, state, upload_id) " +
                "VALUES (?, ?, ?, ?, ?, 'pending', ?)",
            listOf(localId, type, role, filename, mime, uploadId),
        )
    }

    /**
     * Superseded rows drop out of the default resources() list and out of the promotion check.
     */
    fun supersede(resourceId: Long) {
        run("UPDATE resources SET state = 'superseded' WHERE id = ?", listOf(resourceId))
    }

    /**
     * Only resources of active assets are exported, newest asset first and then in insertion
     * order, once their retry time has come.
     */
    fun nextResourceToExport(): QueuedResource? =
        queryOne(
            """
      SELECT r.* FROM resources r JOIN assets a ON a.local_id = r.local_id
      WHERE r.state = 'pending' AND a.state = 'active' AND r.next_attempt_at <= ?
      ORDER BY a.created_ts DESC, r.id LIMIT 1
      """,
            listOf(now),
        ) { it.toResource() }

    /** Resources in the given [state]. */
    fun resourcesInState(state: String): List<QueuedResource> =
        query("SELECT * FROM resources WHERE state = ?", listOf(state)) { it.toResource() }

    /**
     * Records chunk_size, which the chunk queries read back through their join.
     */
    fun markExporting(resourceId: Long, chunkSize: Int) {
        run(
            "UPDATE resources SET state = 'exporting', chunk_size = ? WHERE id = ?",
            listOf(chunkSize, resourceId),
        )
    }

    /**
     * Resets attempts, so later seal retries count from zero.
     */
    fun markExported(resourceId: Long, size: Long, sha256: String, chunkCount: Int) {
        run(
            "UPDATE resources SET state = 'exported', size = ?, sha256 = ?, chunk_count = ?, attempts = 0 WHERE id = ?",
            listOf(size, sha256, chunkCount, resourceId),
        )
    }

    /** Restart an export against a fresh upload id. */
    fun resetResource(
        resourceId: Long,
        uploadId: String,
        bumpRestarts: Boolean,
        countAttempt: Boolean,
        delaySeconds: Double,
    ) {
        // The chunk deletion and both updates commit together. An unknown id does nothing.
        transaction {
            val current = queryOne(
                "SELECT upload_id, local_id FROM resources WHERE id = ?",
                listOf(resourceId),
            ) { Pair(it.text("upload_id"), it.text("local_id")) } ?: return@transaction
            // Old chunks are removed under the old upload id before it is replaced, since chunks
            // are tied to a resource only by that id.
            run("DELETE FROM chunks WHERE upload_id = ?", listOf(current.first))
            // Example: bumpRestarts true, countAttempt false and delaySeconds 10 raise restarts by 1
            // and set next_attempt_at to now + 10.
            run(
                """
        UPDATE resources SET state = 'pending', upload_id = ?, size = NULL, sha256 = NULL, chunk_count = NULL,
          seal_acked = 0, restarts = restarts + ?, attempts = attempts + ?, next_attempt_at = ?
        WHERE id = ?
        """,
                listOf(
                    uploadId,
                    if (bumpRestarts) 1 else 0,
                    if (countAttempt) 1 else 0,
                    now + delaySeconds,
                    resourceId,
                ),
            )
            // The asset returns to active with manifest_sent 0, so a new manifest is sent and
            // promotion is checked again.
            run(
                "UPDATE assets SET state = 'active', manifest_sent = 0, updated_at = ? " +
                    "WHERE local_id = ? AND state IN ('active', 'committing')",
                listOf(now, current.second),
            )
        }
    }

    // seal

    fun resourcesNeedingSeal(limit: Int): List<QueuedResource> =
        query(
            """
      SELECT r.* FROM resources r JOIN assets a ON a.local_id = r.local_id
      WHERE r.state = 'exported' AND r.seal_acked = 0
        AND a.state IN ('active', 'committing')
      ORDER BY r.id LIMIT $limit
      """,
            emptyList(),
        ) { it.toResource() }

    /**
     * Resets attempts once the seal is acknowledged.
     */
    fun markSealAcked(uploadId: String) {
        run("UPDATE resources SET seal_acked = 1, attempts = 0 WHERE upload_id = ?", listOf(uploadId))
    }

    /**
     * Counts one more attempt and stores now + seconds as the retry time.
     */
    fun deferSeal(uploadId: String, seconds: Double) {
        run(
            "UPDATE resources SET attempts = attempts + 1, next_attempt_at = ? WHERE upload_id = ?",
            listOf(now + seconds, uploadId),
        )
    }

    // chunks

    fun insertChunk(uploadId: String, index: Int, size: Long, sha256: String, file: String) {
        // OR REPLACE overwrites an existing index. The replaced row also resets attempts and
        // next_attempt_at to their defaults.
        run(
            "INSERT OR REPLACE INTO chunks (upload_id, idx, size, sha256, file) " +
                "VALUES (?, ?, ?, ?, ?)",
            listOf(uploadId, index, size, sha256, file),
        )
    }

    /**
     * The join adds the resource's chunk_size, and it returns nothing if the resource row is
     * missing.
     */
    fun chunk(uploadId: String, index: Int): QueuedChunk? =
        queryOne(
            """
      SELECT c.*, r.chunk_size FROM chunks c JOIN resources r ON r.upload_id = c.upload_id
      WHERE c.upload_id = ? AND c.idx = ?
      """,
            listOf(uploadId, index),
        ) { it.toChunk() }

    /**
     * Returns no particular order.
     */
    fun chunks(uploadId: String): List<QueuedChunk> =
        query(
            "SELECT c.*, r.chunk_size FROM chunks c JOIN resources r ON r.upload_id = c.upload_id " +
                "WHERE c.upload_id = ?",
            listOf(uploadId),
        ) { it.toChunk() }

    /**
     * Ordered by resource, then by index within each resource.
     */
    fun stagedChunks(limit: Int): List<QueuedChunk> =
        query(
            """
      SELECT c.*, r.chunk_size FROM chunks c JOIN resources r ON r.upload_id = c.upload_id
      ORDER BY r.id, c.idx LIMIT $limit
      """,
            emptyList(),
        ) { it.toChunk() }

    /**
     * Returns the set of file names that chunk rows still reference.
     */
    fun allChunkFiles(): Set<String> =
        query("SELECT file FROM chunks", emptyList()) { it.text("file").orEmpty() }.toSet()

    /**
     * Removes one chunk row only.
     */
    fun deleteChunk(uploadId: String, index: Int) {
        run("DELETE FROM chunks WHERE upload_id = ? AND idx = ?", listOf(uploadId, index))
    }

    fun deleteChunks(uploadId: String) {
        run("DELETE FROM chunks WHERE upload_id = ?", listOf(uploadId))
    }

    /**
     * Counts one more attempt and sets the retry time for this chunk.
     */
    fun deferChunk(uploadId: String, index: Int, seconds: Double) {
        run(
            "UPDATE chunks SET attempts = attempts + 1, next_attempt_at = ? WHERE upload_id = ? AND idx = ?",
            listOf(now + seconds, uploadId, index),
        )
    }

    /**
     * COALESCE makes an empty table report 0 instead of null.
     */
    fun stagedBytes(): Long =
        queryOne("SELECT COALESCE(SUM(size), 0) AS n FROM chunks", emptyList()) { it.long("n") } ?: 0
}

/*
 * Private Cursor extensions map the cursor's current row into queue records. Three nullable
 * readers look columns up by name, and the mappers build assets, resources and chunks from them. A
 * missing or NULL column becomes null or a default, so a partial row never throws. The caller must
 * have the cursor positioned on a row.
 */

private fun Cursor.text(name: String): String? {
  val i = getColumnIndex(name)
  // getColumnIndex returns -1 for an unknown column, so an absent column and SQL NULL both give
  // null.
  return if (i < 0 || isNull(i)) null else getString(i)
}

private fun Cursor.long(name: String): Long? {
  val i = getColumnIndex(name)
  return if (i < 0 || isNull(i)) null else getLong(i)
}

private fun Cursor.double(name: String): Double? {
  val i = getColumnIndex(name)
  return if (i < 0 || isNull(i)) null else getDouble(i)
}

/**
 * modifiedTs stays null when unset, which makes QueuedAsset.version -1.0; recheck is true for any
 * nonzero integer.
 */
private fun Cursor.toAsset() = QueuedAsset(
  localId = text("local_id").orEmpty(),
  assetKey = text("asset_key").orEmpty(),
  state = text("state").orEmpty(),
  modifiedTs = double("modified_ts"),
  modifiedAt = text("modified_at"),
  mediaType = text("media_type"),
  capturedAt = text("captured_at"),
  platformJson = text("platform_json"),
  attempts = (long("attempts") ?: 0).toInt(),
  recheck = (long("recheck") ?: 0) != 0L,
  nextAttemptAt = double("next_attempt_at") ?: 0.0,
  derivedTodo = text("derived_todo"),
  derivedAttempts = (long("derived_attempts") ?: 0).toInt(),
  derivedSource = text("derived_source")
)

/**
 * chunkCount and size stay null when absent, while counters default to 0.
 */
private fun Cursor.toResource() = QueuedResource(
  id = long("id") ?: 0L,
  localId = text("local_id").orEmpty(),
  type = (long("type") ?: 0).toInt(),
  role = text("role") ?: "other",
  filename = text("filename") ?: "unnamed",
  mime = text("mime"),
  state = text("state").orEmpty(),
  uploadId = text("upload_id").orEmpty(),
  chunkSize = (long("chunk_size") ?: 0).toInt(),
  size = long("size"),
  sha256 = text("sha256"),
  chunkCount = long("chunk_count")?.toInt(),
  sealAcked = (long("seal_acked") ?: 0) != 0L,
  attempts = (long("attempts") ?: 0).toInt(),
  restarts = (long("restarts") ?: 0).toInt(),
  nextAttemptAt = double("next_attempt_at") ?: 0.0
)

/**
 * The "idx" column fills index.
 */
private fun Cursor.toChunk() = QueuedChunk(
  uploadId = text("upload_id").orEmpty(),
  index = (long("idx") ?: 0).toInt(),
  size = long("size") ?: 0L,
  sha256 = text("sha256").orEmpty(),
  file = text("file").orEmpty(),
  chunkSize = (long("chunk_size") ?: 0).toInt(),
  attempts = (long("attempts") ?: 0).toInt(),
  nextAttemptAt = double("next_attempt_at") ?: 0.0
)

/*
 * Keeps a local SQLite mirror of the server's library. applyChanges folds each pulled page of
 * asset and album changes into the items and albums tables in one transaction, and records the
 * page's cursor, epoch and server id in meta. Readers get items newest-first, single items, albums
 * and a count, with rows mapped back by column name. All methods share one lazily opened writable
 * connection.
 */
package expo.modules.photostashuploader.engine

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * The on-phone copy of the library: pull cursor + epoch + server id in `meta`, plus items and
 * albums. The library is server ground truth, so on a schema upgrade the tables are simply
 * emptied and refilled by later pulls.
 */
class LibraryStore(context: Context, file: File) :
    SQLiteOpenHelper(context.applicationContext, file.path, null, 2) {

    /**
     * Opened on first use, which is also when onCreate or onUpgrade runs.
     */
    private val db by lazy { writableDatabase }

    override fun onConfigure(db: SQLiteDatabase) {
        // Write-ahead logging lets reads go ahead while a page is being applied in a transaction.
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL("""
      CREATE TABLE items (
        asset_key   TEXT PRIMARY KEY,
        seq         INTEGER NOT NULL,
        media_type  TEXT NOT NULL,
        sort_ts     INTEGER NOT NULL,
        day         TEXT NOT NULL,
        captured_at TEXT,
        width       INTEGER,
        height      INTEGER,
        duration_s  REAL,
        device_id   TEXT,
        device_name TEXT,
        has_thumb   INTEGER NOT NULL,
        has_preview INTEGER NOT NULL,
        files       TEXT NOT NULL,
        screenshot  INTEGER NOT NULL DEFAULT 0,
        freed       INTEGER NOT NULL DEFAULT 0
      )
      """)
        // Matches the ORDER BY in items(), so the newest-first listing can be read from the index.
        db.execSQL("CREATE INDEX items_by_time ON items(sort_ts DESC, asset_key)")
        db.execSQL("CREATE TABLE albums (album_id TEXT PRIMARY KEY, seq INTEGER NOT NULL, " +
            "name TEXT NOT NULL, cover TEXT, items TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // v1 -> v2 adds the screenshot/freed flags. No migration worth keeping - the library is
        // server ground truth - so drop everything and let the next pulls refill it.
        if (oldVersion < 2) {
            // The columns are added before the rows are emptied, so the upgraded table has the
            // shape onCreate builds. Clearing meta means the next pull starts with no cursor.
            db.execSQL("ALTER TABLE items ADD COLUMN screenshot INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE items ADD COLUMN freed INTEGER NOT NULL DEFAULT 0")
            db.execSQL("DELETE FROM items")
            db.execSQL("DELETE FROM albums")
            db.execSQL("DELETE FROM meta")
        }
    }

    fun meta(key: String): String? =
        db.rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    /**
     * A null value removes the key, so a later meta() call returns null rather than a stale value.
     */
    private fun setMeta(key: String, value: String?) {
        if (value == null) {
            db.delete("meta", "key = ?", arrayOf(key))
        } else {
            db.execSQL("INSERT INTO meta (key, value) VALUES (?, ?) " +
                "ON CONFLICT(key) DO UPDATE SET value = excluded.value", arrayOf(key, value))
        }
    }

    /** Drop everything. */
    fun clear() {
        // The three deletes commit together or not at all.
        db.beginTransaction()
        try {
            db.delete("items", null, null)
            db.delete("albums", null, null)
            db.delete("meta", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Fold a library page in: upsert changed items (or delete those marked removed), upsert
     * albums (or delete those marked deleted), advance the cursor, and epoch + server id follow
     * the page. Returns the prior seq of every changed asset that was already stored.
     */
    fun applyChanges(page: JSONObject, serverId: String): Map<String, Long> {
        // Maps asset key to the seq it had before this page, filled only for keys already present.
        val oldSeqs = mutableMapOf<String, Long>()
        // Everything below commits as one unit. If any step throws, nothing is written and the
        // cursor in meta stays where it was, so the same page can be applied again.
        db.beginTransaction()
        try {
            val assets = page.optJSONArray("assets") ?: JSONArray()
            for (i in 0 until assets.length()) {
                val a = assets.optJSONObject(i) ?: continue
                // Entries that are not objects, or whose asset_key is missing or empty, are
                // skipped without touching the tables.
                val assetKey = a.optString("asset_key").takeIf { it.isNotEmpty() } ?: continue
                // Read before the delete or replace, and recorded for removals too. It runs inside
                // the open transaction, so a key appearing twice in one page reports the seq
                // written by its first occurrence.
                oldSeq(assetKey)?.let { oldSeqs[assetKey] = it }
                if (a.optBoolean("removed", false)) {
                    db.delete("items", "asset_key = ?", arrayOf(assetKey))
                    continue
                }
                val capturedAt = a.optStringOrNull("captured_at")
                val sortAt = a.optStringOrNull("sort_at")
                // A missing sort_at, or one parseSeconds rejects, stores 0, which puts the item
                // last in newest-first order.
                val sortTs = sortAt?.let { parseSeconds(it) } ?: 0L
                val device = a.optJSONObject("device")
                val derived = a.optJSONObject("derived")
                // INSERT OR REPLACE rewrites the whole row, so screenshot and freed take the
                // page's values (false when absent). A missing seq becomes 0 and a missing
                // media_type becomes photo.
                db.execSQL("""
          INSERT OR REPLACE INTO items (asset_key, seq, media_type, sort_ts, day, captured_at, width, height,
            duration_s, device_id, device_name, has_thumb, has_preview, files, screenshot, freed)
          VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
          """, arrayOf<Any?>(assetKey, a.optLong("seq"), a.optString("media_type", "photo"),
                    sortTs, dayOf(capturedAt, sortTs), capturedAt,
                    a.optIntOrNull("pixel_width"), a.optIntOrNull("pixel_height"),
                    a.optDoubleOrNull("duration_s"), device?.optStringOrNull("device_id"),
                    device?.optStringOrNull("name"), if (derived?.optBoolean("thumb") == true) 1 else 0,
                    if (derived?.optBoolean("preview") == true) 1 else 0,
                    (a.optJSONArray("files") ?: JSONArray()).toString(),
                    if (a.optBoolean("screenshot", false)) 1 else 0,
                    if (a.optBoolean("freed", false)) 1 else 0))
            }
            val albums = page.optJSONArray("albums") ?: JSONArray()
            for (i in 0 until albums.length()) {
                val a = albums.optJSONObject(i) ?: continue
                val albumId = a.optString("album_id").takeIf { it.isNotEmpty() } ?: continue
                if (a.optBoolean("deleted", false)) {
                    db.delete("albums", "album_id = ?", arrayOf(albumId))
                } else {
                    // Album membership is stored as the JSON text of the items array and parsed
                    // back in albums().
                    db.execSQL("INSERT OR REPLACE INTO albums (album_id, seq, name, cover, items) " +
                        "VALUES (?, ?, ?, ?, ?)", arrayOf<Any?>(albumId, a.optLong("seq"),
                        a.optString("name"), a.optStringOrNull("cover"),
                        (a.optJSONArray("items") ?: JSONArray()).toString()))
                }
            }
            // optLong yields 0 when the page has no next field, so the stored cursor then becomes
            // 0.
            setMeta("next", page.optLong("next").toString())
            setMeta("epoch", page.optString("epoch"))
            setMeta("server_id", serverId)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return oldSeqs
    }

    private fun oldSeq(assetKey: String): Long? =
        db.rawQuery("SELECT seq FROM items WHERE asset_key = ?", arrayOf(assetKey)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }

    /** Items newest-first. */
    fun items(): List<LibraryItem> =
        db.rawQuery("SELECT * FROM items ORDER BY sort_ts DESC, asset_key", null).use { cursor ->
            buildList(cursor.count) { while (cursor.moveToNext()) add(toItem(cursor)) }
        }

    fun item(assetKey: String): LibraryItem? =
        db.rawQuery("SELECT * FROM items WHERE asset_key = ?", arrayOf(assetKey)).use { cursor ->
            if (cursor.moveToFirst()) toItem(cursor) else null
        }

    fun albums(): List<LibraryAlbum> =
        db.rawQuery("SELECT album_id, name, cover, items FROM albums", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val items = org.json.JSONArray(cursor.getString(3))
                    add(LibraryAlbum(
                        cursor.getString(0),
                        cursor.getString(1),
                        if (cursor.isNull(2)) null else cursor.getString(2),
                        (0 until items.length()).map { items.optString(it) },
                    ))
                }
            }
        }

    fun count(): Int = db.rawQuery("SELECT COUNT(*) FROM items", null).use { cursor ->
        if (cursor.moveToFirst()) cursor.getInt(0) else 0
    }

    /**
     * getColumnIndex returns -1 for an absent column, so each helper falls back to null or 0
     * instead of throwing. SQL NULL falls back the same way.
     */
    private fun Cursor.stringOrNull(column: String): String? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getString(index) else null
    }

    private fun Cursor.intOrNull(column: String): Int? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getInt(index) else null
    }

    private fun Cursor.longOrZero(column: String): Long {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getLong(index) else 0L
    }

    private fun Cursor.doubleOrNull(column: String): Double? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getDouble(index) else null
    }

    /**
     * Looking columns up by name lets this work with SELECT * in any column order. Stored 0/1
     * flags become booleans, and files text that fails to parse becomes an empty array.
     */
    private fun toItem(cursor: Cursor) = LibraryItem(
        assetKey = cursor.stringOrNull("asset_key") ?: "",
        seq = cursor.longOrZero("seq"),
        mediaType = cursor.stringOrNull("media_type") ?: "photo",
        sortTs = cursor.longOrZero("sort_ts"),
        day = cursor.stringOrNull("day") ?: "",
        capturedAt = cursor.stringOrNull("captured_at"),
        width = cursor.intOrNull("width"),
        height = cursor.intOrNull("height"),
        durationS = cursor.doubleOrNull("duration_s"),
        deviceId = cursor.stringOrNull("device_id"),
        deviceName = cursor.stringOrNull("device_name"),
        hasThumb = cursor.longOrZero("has_thumb") != 0L,
        hasPreview = cursor.longOrZero("has_preview") != 0L,
        files = runCatching { JSONArray(cursor.stringOrNull("files") ?: "[]") }.getOrDefault(JSONArray()),
        screenshot = cursor.longOrZero("screenshot") != 0L,
        freed = cursor.longOrZero("freed") != 0L,
    )

    /**
     * OffsetDateTime.parse needs an explicit offset such as Z or +02:00, so a string without one,
     * or any malformed string, gives null.
     */
    companion object {
        /** Server timestamps are RFC 3339 - epoch seconds for ordering and day derivation. */
        fun parseSeconds(rfc3339: String): Long? =
            runCatching { OffsetDateTime.parse(rfc3339).toEpochSecond() }.getOrNull()

        /**
         * The grid's day bucket: the capture day in the offset the capture timestamp carries,
         * else the local day of the sort timestamp.
         */
        fun dayOf(capturedAt: String?, sortTs: Long): String {
            // The return inside runCatching leaves dayOf on success, and a bad capturedAt falls
            // through. The capture's own offset is kept, so a photo taken at 23:30 at -05:00 stays
            // on that day.
            if (capturedAt != null) {
                runCatching { return OffsetDateTime.parse(capturedAt).toLocalDate().toString() }
            }
            // Because the system zone is read on each call, the same sortTs can land on different
            // days on phones in different zones.
            return Instant.ofEpochSecond(sortTs).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        }
    }
}

/**
 * isNull is true for both a missing key and JSON null, so either gives null. Other values come
 * back through optString, so a number yields its text.
 */
private fun org.json.JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name)

/**
 * A value that is present but not numeric passes isNull, and optInt then returns 0 rather than
 * null.
 */
private fun org.json.JSONObject.optIntOrNull(name: String): Int? =
    if (isNull(name)) null else optInt(name)

private fun org.json.JSONObject.optDoubleOrNull(name: String): Double? =
    if (isNull(name)) null else optDouble(name)

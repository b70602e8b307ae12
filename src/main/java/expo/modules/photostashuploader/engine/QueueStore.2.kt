/*
 * Private Cursor extensions map the cursor's current row into queue records. Three nullable
 * readers look columns up by name, and the mappers build assets, resources and chunks from them. A
 * missing or NULL column becomes null or a default, so a partial row never throws. The caller must
 * have the cursor positioned on a row.
 */
package expo.modules.photostashuploader.engine

import android.database.Cursor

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

package expo.modules.photostashuploader.engine

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

// MediaStore reading. Local ids have the form "<volume-name>/<row-id>"; the
// volume name tells apart rows with the same id on different volumes. Extra
// platform metadata goes under an "android" key in the metadata JSON.
object MediaLibrary {

    data class Folder(val path: String, val name: String, val count: Int)

    private const val TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE // 1
    private const val TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO // 3

    private fun filesUri(): Uri =
        MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)

    private fun mediaSelection() =
        "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN ($TYPE_IMAGE, $TYPE_VIDEO) AND " +
            "${MediaStore.Files.FileColumns.IS_PENDING} = 0"

    // One query over all images and videos. Timestamps are epoch seconds;
    // DATE_TAKEN is stored in milliseconds.
    fun scanAll(context: Context): List<ScannedAsset> {
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.VOLUME_NAME,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
        )
        val out = ArrayList<ScannedAsset>()
        context.contentResolver.query(
            filesUri(), projection, mediaSelection(), null, null,
        )?.use { c ->
            val id = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val vol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.VOLUME_NAME)
            val taken = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
            val added = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val modified = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            while (c.moveToNext()) {
                val creation = if (!c.isNull(taken)) {
                    c.getLong(taken) / 1000.0
                } else {
                    c.getLong(added).toDouble()
                }
                val modification = if (!c.isNull(modified)) c.getLong(modified).toDouble() else null
                out.add(
                    ScannedAsset(
                        "${c.getString(vol)}/${c.getLong(id)}",
                        creation,
                        modification,
                    ),
                )
            }
        }
        return out
    }

    // Folder rows from one pass over the media table. RELATIVE_PATH is the
    // folder's identity; the bucket name is display only, and the first one
    // seen for a path is kept. Rows without a relative path are skipped.
    fun folders(context: Context): List<Folder> {
        val counts = LinkedHashMap<String, Pair<String, Int>>()
        context.contentResolver.query(
            filesUri(),
            arrayOf(
                MediaStore.Files.FileColumns.RELATIVE_PATH,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            ),
            mediaSelection(),
            null,
            null,
        )?.use { c ->
            val pathCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)
            val nameCol =
                c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
            while (c.moveToNext()) {
                val path = c.getString(pathCol) ?: continue
                val name = c.getString(nameCol) ?: path.trimEnd('/').substringAfterLast('/')
                val (first, n) = counts[path] ?: (name to 0)
                counts[path] = first to (n + 1)
            }
        }
        return counts.map { (path, v) -> Folder(path, v.first, v.second) }
            .sortedByDescending { it.count }
    }

    // Which rows live under any of these folder paths. One scan, set
    // membership per row.
    fun idsInFolders(context: Context, paths: Set<String>): Set<String> {
        if (paths.isEmpty()) return emptySet()
        val out = HashSet<String>()
        context.contentResolver.query(
            filesUri(),
            arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.VOLUME_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH,
            ),
            mediaSelection(),
            null,
            null,
        )?.use { c ->
            val id = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val vol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.VOLUME_NAME)
            val path = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)
            while (c.moveToNext()) {
                if (c.getString(path) in paths) {
                    out.add("${c.getString(vol)}/${c.getLong(id)}")
                }
            }
        }
        return out
    }

    private fun parseLocalId(localId: String): Pair<String, Long>? {
        val slash = localId.lastIndexOf('/')
        if (slash <= 0) return null
        val rowId = localId.substring(slash + 1).toLongOrNull() ?: return null
        return localId.substring(0, slash) to rowId
    }

    // The asset at a known id, or null if it no longer exists or is not an
    // image/video.
    fun item(context: Context, localId: String): MediaItem? {
        val (volume, rowId) = parseLocalId(localId) ?: return null
        val projection = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.ORIENTATION,
            MediaStore.MediaColumns.DURATION,
            MediaStore.Files.FileColumns.RELATIVE_PATH,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
        )
        val row = ContentUris.withAppendedId(MediaStore.Files.getContentUri(volume), rowId)
        context.contentResolver.query(row, projection, null, null, null)?.use { c ->
            if (!c.moveToFirst()) return null
            val mediaType = c.columnLong(MediaStore.Files.FileColumns.MEDIA_TYPE)?.toInt() ?: 0
            if (mediaType != TYPE_IMAGE && mediaType != TYPE_VIDEO) return null
            val contentUri =
                if (mediaType == TYPE_VIDEO) {
                    ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(volume), rowId)
                } else {
                    ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(volume), rowId)
                }
            val android = JSONObject()
            c.columnLong(MediaStore.MediaColumns.WIDTH)?.let { android.put("pixel_width", it) }
            c.columnLong(MediaStore.MediaColumns.HEIGHT)?.let { android.put("pixel_height", it) }
            c.columnLong(MediaStore.MediaColumns.ORIENTATION)?.let {
                android.put("orientation", it)
            }
            if (mediaType == TYPE_VIDEO) {
                c.columnLong(MediaStore.MediaColumns.DURATION)?.let {
                    android.put("duration_ms", it)
                }
            }
            c.columnString(MediaStore.Files.FileColumns.RELATIVE_PATH)?.let {
                android.put("relative_path", it)
            }
            c.columnString(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)?.let {
                android.put("album", it)
            }
            android.put("volume", volume)
            return MediaItem(
                localId = localId,
                uri = contentUri,
                mediaType = mediaType,
                filename = c.columnString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "unnamed",
                mime =
                    c.columnString(MediaStore.MediaColumns.MIME_TYPE),
                dateTakenMs = c.columnLong(MediaStore.MediaColumns.DATE_TAKEN),
                dateAddedS = c.columnLong(MediaStore.MediaColumns.DATE_ADDED) ?: 0L,
                dateModifiedS = (c.columnLong(MediaStore.MediaColumns.DATE_MODIFIED) ?: 0L).toDouble(),
                platformJson = JSONObject().put("android", android).toString(),
            )
        }
        return null
    }

    private fun Cursor.columnString(name: String): String? {
        val i = getColumnIndex(name)
        return if (i >= 0 && !isNull(i)) getString(i) else null
    }

    private fun Cursor.columnLong(name: String): Long? {
        val i = getColumnIndex(name)
        return if (i >= 0 && !isNull(i)) getLong(i) else null
    }

    // Raw bytes as on device: setRequireOriginal asks MediaStore not to
    // redact location metadata from the stream.
    fun openOriginal(context: Context, item: MediaItem): InputStream =
        context.contentResolver.openInputStream(MediaStore.setRequireOriginal(item.uri))
            ?: throw IOException("MediaStore returned no stream for ${item.filename}")

    fun mediaTypeName(item: MediaItem): String =
        if (item.mediaType == TYPE_VIDEO) "video" else "photo"
}

fun ByteArray.toHex(): String {
    val sb = StringBuilder(size * 2)
    for (b in this) {
        sb.append("0123456789abcdef"[(b.toInt() shr 4) and 0xf])
            .append("0123456789abcdef"[b.toInt() and 0xf])
    }
    return sb.toString()
}

/*
 * Stand-in for the phone's MediaStore: a content provider under the "media" authority that shows
 * the pictures and videos of one folder (files in its subfolders become albums) as MediaStore rows
 * of the volume "external_primary", pictures with their size in pixels. It answers file-table and
 * per-row queries with the columns asked for, opens the files, notifies changes, and serves delete
 * requests: the pending intent of createDeleteRequest, whose approval (approveDelete) deletes the
 * files.
 */
package stubs.phone

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import java.io.File

class FolderMediaProvider : ContentProvider() {
  private class Row(val id: Long, val file: File, val relativePath: String, val mediaType: Int, val mime: String)

  private val pendingDeletes = ArrayList<List<Long>>()

  override fun onCreate() = true

  private fun rows(): List<Row> {
    val root = folder ?: return emptyList()
    return root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.mapNotNull { file ->
      val mime = MIME[file.extension.lowercase()] ?: return@mapNotNull null
      val parent = file.parentFile!!.relativeTo(root.parentFile!!).path.replace(File.separatorChar, '/')
      val type = if (mime.startsWith("video/")) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE
      Row(ids.getOrPut(file.canonicalPath) { ids.size + 1L }, file, "$parent/", type, mime)
    }.toList()
  }

  private fun rowOf(uri: Uri): Row? = uri.lastPathSegment?.toLongOrNull()?.let { id -> rows().firstOrNull { it.id == id } }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
    val columns = projection ?: arrayOf(FileColumns._ID)
    val cursor = MatrixCursor(columns)
    val selected = if (uri.lastPathSegment?.toLongOrNull() != null) listOfNotNull(rowOf(uri)) else rows()
    for (row in selected) {
      val modified = row.file.lastModified() / 1000
      cursor.addRow(columns.map { column ->
        when (column) {
          FileColumns._ID -> row.id
          FileColumns.VOLUME_NAME -> VOLUME
          FileColumns.MEDIA_TYPE -> row.mediaType
          FileColumns.DISPLAY_NAME -> row.file.name
          FileColumns.MIME_TYPE -> row.mime
          FileColumns.SIZE -> row.file.length()
          FileColumns.RELATIVE_PATH -> row.relativePath
          FileColumns.BUCKET_DISPLAY_NAME -> row.file.parentFile!!.name
          FileColumns.DATE_ADDED, FileColumns.DATE_MODIFIED -> modified
          FileColumns.IS_PENDING -> 0
          FileColumns.WIDTH, FileColumns.HEIGHT -> bounds(row)?.let { if (column == FileColumns.WIDTH) it.outWidth else it.outHeight }
          else -> null
        }
      })
    }
    return cursor
  }

  /** A picture's size in pixels, read from its header; null for a video or what doesn't decode. */
  private fun bounds(row: Row) = if (row.mediaType != FileColumns.MEDIA_TYPE_IMAGE) null
    else BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(row.file.path, it) }.takeIf { it.outWidth > 0 }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(rowOf(uri)?.file ?: throw java.io.FileNotFoundException("no media row at $uri"), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    if (method != MediaStore.CREATE_DELETE_REQUEST_CALL) return null
    // MediaStore hands the rows over as a ClipData of their uris, under its "clip_data" extra.
    val uris = extras!!.getParcelable("clip_data", ClipData::class.java)!!
    pendingDeletes += (0 until uris.itemCount).mapNotNull { uris.getItemAt(it).uri.lastPathSegment?.toLongOrNull() }
    val intent = Intent("stubs.phone.DELETE_REQUEST").putExtra("request", pendingDeletes.size)
    return Bundle().apply {
      putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(context, pendingDeletes.size, intent, PendingIntent.FLAG_IMMUTABLE))
    }
  }

  /** The user approves the latest delete request: its files go, and observers hear of it. */
  fun approveDelete(): Int {
    val ids = pendingDeletes.removeLastOrNull() ?: return 0
    val gone = rows().filter { it.id in ids && it.file.delete() }
    notifyChanged()
    return gone.size
  }

  /** Tells observers of the media tables that the folder changed. */
  fun notifyChanged() {
    context!!.contentResolver.notifyChange(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), null)
    context!!.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
  }

  override fun getType(uri: Uri): String? = rowOf(uri)?.mime
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

  companion object {
    const val VOLUME = "external_primary"
    private val MIME = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
      "heic" to "image/heic", "gif" to "image/gif", "mp4" to "video/mp4", "mov" to "video/quicktime", "3gp" to "video/3gpp")
    /** The folder of pictures the phone holds; set before the provider is set up. */
    var folder: File? = null
    private val ids = HashMap<String, Long>()
  }
}

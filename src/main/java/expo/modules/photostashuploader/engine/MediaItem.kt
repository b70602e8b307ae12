package expo.modules.photostashuploader.engine

import android.net.Uri

/** One MediaStore image or video, as read at a known local id. Timestamps keep MediaStore's units. */
data class MediaItem(
  val localId: String,
  val uri: Uri,
  val mediaType: Int,
  val filename: String,
  val mime: String?,
  val dateTakenMs: Long?,
  val dateAddedS: Long,
  val dateModifiedS: Double,
  val platformJson: String
)

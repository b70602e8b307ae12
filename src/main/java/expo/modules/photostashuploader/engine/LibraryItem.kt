package expo.modules.photostashuploader.engine

import org.json.JSONArray

/** A value type for one library item. */
data class LibraryItem(
    val assetKey: String,
    val seq: Long,
    val mediaType: String,
    val sortTs: Long,
    val day: String,
    val capturedAt: String?,
    val width: Int?,
    val height: Int?,
    val durationS: Double?,
    val deviceId: String?,
    val deviceName: String?,
    val hasThumb: Boolean,
    val hasPreview: Boolean,
    val files: JSONArray,
    val screenshot: Boolean,
    val freed: Boolean,
)

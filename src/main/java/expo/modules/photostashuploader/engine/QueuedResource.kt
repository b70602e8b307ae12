package expo.modules.photostashuploader.engine

/** One exported file of an asset, uploaded under its own upload id. */
data class QueuedResource(
  val id: Long,
  val localId: String,
  val type: Int,
  val role: String,
  val filename: String,
  val mime: String?,
  val state: String,
  val uploadId: String,
  val chunkSize: Int,
  val size: Long?,
  val sha256: String?,
  val chunkCount: Int?,
  val sealAcked: Boolean,
  val attempts: Int,
  val restarts: Int,
  val nextAttemptAt: Double
)

package expo.modules.photostashuploader.engine

/** One uploadable byte-range of a resource (manifest + on-disk chunk file). */
data class QueuedChunk(
  val uploadId: String,
  val index: Int,
  val size: Long,
  val sha256: String,
  val file: String,
  val chunkSize: Int,
  val attempts: Int,
  val nextAttemptAt: Double
)

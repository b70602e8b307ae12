package expo.modules.photostashuploader.engine

/** A local asset's change-detection + lifecycle state. */
data class QueuedAsset(
  val localId: String,
  val assetKey: String,
  val state: String,
  val modifiedTs: Double?,
  val modifiedAt: String?,
  val mediaType: String?,
  val capturedAt: String?,
  val platformJson: String?,
  val attempts: Int,
  val recheck: Boolean,
  val nextAttemptAt: Double,
  /** Derived-companion lifecycle. */
  val derivedTodo: String?,
  val derivedAttempts: Int,
  val derivedSource: String?
) {
  /** Comparable change-version: the modification time, or -1 when unknown. */
  val version: Double get() = modifiedTs ?: -1.0
}

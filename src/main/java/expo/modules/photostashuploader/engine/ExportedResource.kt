/*
 * Carries a resource's byte size, SHA-256 string and chunk count together.
 */
package expo.modules.photostashuploader.engine

data class ExportedResource(val size: Long, val sha256: String, val chunkCount: Int)

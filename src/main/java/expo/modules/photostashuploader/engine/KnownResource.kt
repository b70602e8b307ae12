/*
 * Holds one resource's role, SHA-256 digest, byte size, filename and an optional MIME type.
 */
package expo.modules.photostashuploader.engine

data class KnownResource(val role: String, val sha256: String, val size: Long, val filename: String, val mime: String?)

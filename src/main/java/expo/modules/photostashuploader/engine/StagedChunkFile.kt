package expo.modules.photostashuploader.engine

/** One chunk file the writer finished: the plaintext's size and hash, and the sealed file's name. */
data class StagedChunkFile(val uploadId: String, val index: Int, val size: Long, val sha256: String, val file: String)

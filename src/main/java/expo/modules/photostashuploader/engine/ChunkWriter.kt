/*
 * Turns one input stream into an ordered series of sealed chunk files plus a summary of the whole
 * input. copy drives a single read loop that fills a pending buffer to exactly chunkSize, feeds
 * every byte to a whole-file hasher and hands each full buffer to writeChunk. writeChunk names,
 * seals and writes the file, then reports it through onChunk before copy resumes reading. Chunk
 * indexes start at 0 and rise by one per written file, and the final index count becomes
 * totalChunks.
 */
package expo.modules.photostashuploader.engine

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * Slices an export into fixed-size plaintext chunks and seals each one the moment it's cut — so
 * only one chunk is ever in memory, and the bytes that hit the stash directory are already cipher.
 * The whole-file SHA-256 is computed over the plaintext as it streams by.
 *
 * @param seal encrypts a chunk by index.
 * @param onChunk called once per sealed chunk, in order.
 */
internal class ChunkWriter(
    private val uploadId: String,
    private val chunkSize: Int,
    private val directory: File,
    private val cancelled: () -> Boolean,
    private val seal: (Int, ByteArray) -> ByteArray,
    private val onChunk: (StagedChunkFile) -> Unit,
) {
    class Cancelled : Exception("export cancelled")

    /** Copies [input] into sealed chunks on disk and returns the file's size, hash, and chunk count. */
    fun copy(input: InputStream): ExportedResource {
        val hasher = MessageDigest.getInstance("SHA-256")
        val io = ByteArray(IO_BUFFER)
        val pending = ByteArrayOutputStream(chunkSize)
        var total = 0L
        var index = 0

        while (true) {
            if (cancelled()) throw Cancelled()
            // The read length is capped at the room left in the current chunk, so pending never
            // grows past chunkSize and the equality test below marks each boundary exactly. With
            // chunkSize 1,000,000 and 900,000 pending, at most 100,000 bytes are read even though
            // the buffer holds 262,144.
            val read = input.read(io, 0, minOf(io.size, chunkSize - pending.size()))
            if (read < 0) break
            // A zero-byte read is retried, and cancellation is checked again before that retry.
            if (read == 0) continue

            pending.write(io, 0, read)
            hasher.update(io, 0, read)
            total += read

            if (pending.size() == chunkSize) {
                // toByteArray hands writeChunk its own copy, which lets reset reuse the buffer for
                // the next chunk.
                writeChunk(index, pending.toByteArray())
                pending.reset()
                index += 1
            }
        }

        /**
         * The trailing partial chunk. Input of 2.5 chunks writes indexes 0, 1 and 2 and reports
         * totalChunks 3. Empty input writes no file and reports size 0 and totalChunks 0.
         */
        if (pending.size() > 0) {
            writeChunk(index, pending.toByteArray())
            index += 1
        }

        return ExportedResource(
            size = total,
            sha256 = hasher.digest().toHex(),
            chunkCount = index,
        )
    }

    private fun writeChunk(index: Int, plaintext: ByteArray) {
        val name = "$uploadId.$index.chunk"
        val file = File(directory, name)
        // If seal or the write throws, the partial file is deleted and the error rethrown, so
        // onChunk is reached only after a complete write.
        try {
            file.outputStream().use { it.write(seal(index, plaintext)) }
        } catch (error: Exception) {
            file.delete()
            throw error
        }
        onChunk(
            StagedChunkFile(
                uploadId = uploadId,
                index = index,
                size = plaintext.size.toLong(),
                sha256 = MessageDigest.getInstance("SHA-256").digest(plaintext).toHex(),
                file = name,
            ),
        )
    }

    private companion object {
        const val IO_BUFFER = 256 * 1024
    }
}

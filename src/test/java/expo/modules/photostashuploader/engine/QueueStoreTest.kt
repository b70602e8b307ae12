/*
 * Runs QueueStore against a database file in the app's cache directory, with one test per queue
 * rule: restarting a resource, deferring a chunk, and requeuing or forgetting assets. Each test
 * seeds its own rows in the order scan, resource, chunk. The resource names a scanned local id,
 * and the chunk names the resource's upload id.
 */
package expo.modules.photostashuploader.engine

import org.robolectric.RuntimeEnvironment
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueueStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = QueueStore(context, File(context.cacheDir, "queue-test.db"))

    @Test
    fun restartMovesResourceToFreshUploadAndDropsItsChunks() {
        // The lambda turns a local id into its asset key, so external/1 becomes "key-external/1".
        store.recordScan(listOf(ScannedAsset("external/1", 100.0, 100.0))) { "key-$it" }
        store.insertResource("external/1", 1, "original", "a.jpg", "image/jpeg", "up-1")
        store.insertChunk("up-1", 0, 10, "aa", "up-1.0.chunk")
        val resource = store.resource("up-1")!!
        // The restart swaps the upload id from up-1 to up-2 and adds one restart. With
        // countAttempt false, attempts stays at 0.
        store.resetResource(resource.id, uploadId = "up-2", bumpRestarts = true, countAttempt = false, delaySeconds = 0.0)
        val reset = store.resource("up-2")!!
        assertEquals(1, reset.restarts)
        assertEquals(0, reset.attempts)
        assertEquals("pending", reset.state)
        // The old upload id no longer finds the resource, and its chunk file no longer appears
        // among the stored chunk files.
        assertNull(store.resource("up-1"))
        assertEquals(emptySet<String>(), store.allChunkFiles())
    }

    @Test
    fun aDeferredChunkWaitsAndCountsItsAttempt() {
        store.recordScan(listOf(ScannedAsset("external/1", 100.0, 100.0))) { "key-$it" }
        store.insertResource("external/1", 1, "original", "a.jpg", "image/jpeg", "up-1")
        store.insertChunk("up-1", 0, 10, "aa", "up-1.0.chunk")
        // Seconds since the epoch as a Double, the same unit the check below uses for
        // nextAttemptAt.
        val before = System.currentTimeMillis() / 1000.0
        store.deferChunk("up-1", 0, 30.0)
        val chunk = store.chunk("up-1", 0)!!
        assertEquals(1, chunk.attempts)
        // A 30-second delay puts nextAttemptAt at least 30 and under 40 seconds after before. The
        // 10-second margin covers the time the test itself takes.
        assertTrue(chunk.nextAttemptAt >= before + 30 && chunk.nextAttemptAt < before + 40)
    }

    @Test
    fun failedAssetsAreRequeuedAndOnesDeletedFromThePhoneForgotten() {
        store.recordScan(listOf(ScannedAsset("external/1", 100.0, 100.0), ScannedAsset("external/2", 100.0, 100.0))) { "key-$it" }
        // Marking external/1 failed takes it out of the queued ids, leaving only external/2.
        store.markFailed("external/1", "refused")
        assertEquals(listOf("external/2"), store.queuedLocalIds())
        // retryFailed returns how many failed assets it put back in the queue, here one.
        assertEquals(1, store.retryFailed())
        assertEquals("queued", store.asset("external/1")!!.state)
        store.insertResource("external/2", 1, "original", "b.jpg", "image/jpeg", "up-2")
        store.insertChunk("up-2", 0, 10, "bb", "up-2.0.chunk")
        // external/2 is forgotten after being given a resource and a chunk, which leaves only
        // external/1 queued.
        store.forgetDeleted(listOf("external/2"))
        assertEquals(listOf("external/1"), store.queuedLocalIds())
        // Its resource and chunk go with it, so the same id seen again starts clean.
        store.recordScan(listOf(ScannedAsset("external/2", 100.0, 100.0))) { "key-$it" }
        // Scanning external/2 again finds no resource left over for it.
        assertEquals(emptyList<QueuedResource>(), store.resources("external/2"))
        assertEquals(emptySet<String>(), store.allChunkFiles())
    }
}

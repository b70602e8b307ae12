package expo.modules.photostashuploader.engine

import org.robolectric.RuntimeEnvironment
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueueStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = QueueStore(context, File(context.cacheDir, "queue-test.db"))

    @Test
    fun restartMovesResourceToFreshUploadAndDropsItsChunks() {
        store.recordScan(listOf(ScannedAsset("external/1", 100.0, 100.0))) { "key-$it" }
        store.insertResource("external/1", 1, "original", "a.jpg", "image/jpeg", "up-1")
        store.insertChunk("up-1", 0, 10, "aa", "up-1.0.chunk")
        val resource = store.resource("up-1")!!
        store.resetResource(resource.id, uploadId = "up-2", bumpRestarts = true, countAttempt = false, delaySeconds = 0.0)
        val reset = store.resource("up-2")!!
        assertEquals(1, reset.restarts)
        assertEquals(0, reset.attempts)
        assertEquals("pending", reset.state)
        assertNull(store.resource("up-1"))
        assertEquals(emptySet<String>(), store.allChunkFiles())
    }
}

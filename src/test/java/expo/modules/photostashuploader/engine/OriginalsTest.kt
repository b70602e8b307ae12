/*
 * Exercises downloading originals from the desktop for two backed-up photos. It covers a good
 * download and its release, a download refused once the stored bytes change, filling and clearing
 * the thumbnail and preview cache, and a cancel that lands mid-download. Progress events go to a
 * list and also call a swappable onProgress hook. The hook stays empty until the last step, where
 * it sends the cancel.
 */
package expo.modules.photostashuploader.engine

import expo.modules.photostashuploader.TwoPhotosBackedUp
import expo.modules.photostashuploader.backUp
import expo.modules.photostashuploader.picture
import expo.modules.kotlin.PromiseRejection
import java.io.File
import java.net.URI
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Originals downloaded from the desktop, checked against their hash, and the library cache. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OriginalsTest {
    @Test
    fun originalsArriveIntactOrAreRefusedAndTheCacheIsCounted() {
        val progress = ArrayList<Any?>()
        var onProgress: () -> Unit = {}
        val phone = TwoPhotosBackedUp { name, body -> if (name == "onDownloadProgress") { progress += body["received"]; onProgress() } }
        val red = phone.red
        val blue = phone.blue
        val desktop = phone.desktop
        val host = phone.host
        host.call("syncLibrary")
        val keys = (host.call("libraryItems") as List<*>).map { (it as Map<*, *>)["key"] as String }
        fun filename(key: String) = ((host.call("itemDetails", key) as Map<*, *>)["files"] as List<*>).map { (it as Map<*, *>)["filename"] }.single()
        // partition splits the two keys by filename, and single() on each side makes sure exactly
        // one key belongs to red.png.
        val (redKey, blueKey) = keys.partition { filename(it) == "red.png" }.let { it.first.single() to it.second.single() }

        val original = File(URI(host.call("original", redKey, 0) as String))
        assertArrayEquals(red.readBytes(), original.readBytes())
        host.pump(100)
        // Exactly one progress event is expected, and it reports red's whole length as a Double.
        assertEquals(listOf<Any?>(red.length().toDouble()), progress)
        host.call("releaseOriginals")
        host.pump(200)
        // Pumping first lets the release finish, after which the downloaded copy is gone.
        assertFalse(original.exists())

        // The desktop's copy of blue.png changes under it: the download is refused.
        desktop.storedFilesDir.listFiles()!!.first { it.readBytes().contentEquals(blue.readBytes()) }
            .apply { writeBytes(readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() }) }
        // Raising the last byte by one keeps the length but changes the content. The rejection
        // message is captured; an empty string means nothing was refused, which fails the check
        // below.
        val refused = try { host.call("original", blueKey, 0); "" } catch (e: PromiseRejection) { e.message.orEmpty() }
        assertTrue(refused, refused.contains("didn't arrive intact"))

        host.call("thumbnails", keys)
        host.call("preview", redKey)
        // Fetching thumbnails and a preview fills the cache, so its size is above zero before it
        // is cleared.
        assertTrue(((host.call("libraryCacheSize") as Map<*, *>)["bytes"] as Double) > 0)
        host.call("clearLibraryCache")
        assertEquals(0.0, (host.call("libraryCacheSize") as Map<*, *>)["bytes"])

        // A file of two pieces, cancelled as its first piece arrives, so the cancel lands between pieces.
        picture(phone.pictures, "Camera", "big.mp4", 9 * 1024 * 1024, 3)
        // The third file is stored only through lookForNewPhotos, since no media change is
        // notified.
        host.backUp(stored = 3, start = "lookForNewPhotos")
        host.call("syncLibrary")
        // The new item is the only key not seen before the third backup.
        val bigKey = (host.call("libraryItems") as List<*>).map { (it as Map<*, *>)["key"] as String }.single { it !in keys }
        // The hook runs on the first progress event, so cancelOriginal is sent after one piece and
        // before the other. The download then rejects with the message "Cancelled.".
        onProgress = { host.module.call("cancelOriginal", listOf(bigKey, 0)) }
        val cancelled = try { host.call("original", bigKey, 0); "" } catch (e: PromiseRejection) { e.message.orEmpty() }
        assertEquals("Cancelled.", cancelled)
        desktop.stop()
    }
}

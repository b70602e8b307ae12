/*
 * Syncs the desktop's library onto the phone, looks items up by key, fetches thumbnails and a
 * preview, then creates an album and moves items in and out of it. The album steps reuse the keys
 * read earlier. They also depend on a second syncLibrary, which makes the changed album visible to
 * libraryAlbums and itemDetails.
 */
package expo.modules.photostashuploader.engine

import expo.modules.kotlin.PromiseFuture
import expo.modules.photostashuploader.ItemDetailsAsyncFunction
import expo.modules.photostashuploader.TwoPhotosBackedUp
import java.io.File
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Browsing the desktop's library and changing its albums, after the phone backed two photos up. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryTest {
    @Test
    fun theLibraryShowsTheDesktopsItemsAndAlbumsChangeThere() {
        val changes = ArrayList<Any?>()
        val phone = TwoPhotosBackedUp { name, body -> if (name == "onLibraryChanged") changes += body["items"] }
        val desktop = phone.desktop
        val host = phone.host

        assertEquals(2, (host.call("syncLibrary") as Map<*, *>)["items"])
        host.pump(100)
        // The first sync is expected to raise exactly one onLibraryChanged event, carrying the
        // item count 2.
        assertEquals(listOf<Any?>(2), changes)
        val keys = (host.call("libraryItems") as List<*>).map { (it as Map<*, *>)["key"] as String }
        // Keys carry no file name, so red's key is found by looking for red.png in each item's
        // details.
        val red = keys.first { (host.call("itemDetails", it) as Map<*, *>).toString().contains("red.png") }
        // An unknown key yields null rather than an error.
        assertNull(host.call("itemDetails", "no-such-key"))
        // The promise-taking body answers the same way.
        val details = PromiseFuture().also { ItemDetailsAsyncFunction.invoke(arrayOf(red), it) }
        assertEquals(host.call("itemDetails", red), details.future.get())
        // Thumbnails come back in a map keyed by exactly the keys asked for.
        val thumbs = host.call("thumbnails", keys) as Map<*, *>
        assertEquals(keys.toSet(), thumbs.keys)
        // preview answers with a file URI, and the file it points to must not be empty.
        val preview = File(URI(host.call("preview", red) as String))
        assertTrue(preview.length() > 0)

        val album = (host.call("createAlbum", "Trip", listOf(red)) as Map<*, *>)["albumId"] as String
        val blue = keys.first { it != red }
        // Adding blue and removing red leaves blue as the album's only item, and the result counts
        // one of each change.
        assertEquals(mapOf("added" to 1, "removed" to 1), host.call("changeAlbum", album, listOf(blue), listOf(red)))
        host.call("syncLibrary")
        // After the re-sync the cover is blue, the album's only remaining item.
        assertEquals(listOf(mapOf("id" to album, "name" to "Trip", "cover" to blue, "items" to listOf(blue))), host.call("libraryAlbums"))
        assertEquals(listOf("Trip"), (host.call("itemDetails", blue) as Map<*, *>)["albums"])
        desktop.stop()
    }
}

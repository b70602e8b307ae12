package expo.modules.photostashuploader.engine

import android.graphics.Color
import expo.modules.photostashuploader.backUp
import expo.modules.photostashuploader.pairedPhone
import expo.modules.photostashuploader.photo
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.desktop.DesktopStandIn

/** Free up space deletes only the phone copies the desktop is verified to hold. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FreeUpTest {
    @Test
    fun onlyCopiesTheDesktopHoldsAreDeleted() {
        val pictures = Files.createTempDirectory("pictures").toFile()
        val red = photo(pictures, "Camera", "red.png", 64, 48, Color.RED)
        val blue = photo(pictures, "Camera", "blue.png", 30, 60, Color.BLUE)
        val desktop = DesktopStandIn(Files.createTempDirectory("desktop").toFile()).start()
        val progress = ArrayList<Map<String, Any?>>()
        val host = pairedPhone(pictures, desktop) { name, body -> if (name == "onFreeUpProgress") progress += body }
        host.backUp(stored = 2, previews = true)
        assertEquals(2, (host.call("freeUpSummary") as Map<*, *>)["count"])

        // The desktop loses blue.png: the check finds it unsafe to delete.
        desktop.storedFilesDir.listFiles()!!.first { it.readBytes().contentEquals(blue.readBytes()) }.delete()
        val checked = host.call("checkForFreeUp") as Map<*, *>
        assertEquals(1, checked["count"])
        assertEquals(1, checked["notSafe"])
        host.pump(100)
        assertTrue(progress.isNotEmpty())

        val freeing = host.module.call("freeUp", listOf())
        host.pump(200)
        assertTrue(host.answerDelete(true))
        assertEquals(1, (host.await(freeing) as Map<*, *>)["freed"])
        assertFalse(red.exists())
        assertTrue(blue.exists())
        desktop.stop()
    }
}

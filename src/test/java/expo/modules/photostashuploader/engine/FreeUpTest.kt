/*
 * Backs up two photos, then deletes the desktop's copy of one of them. It checks that the free-up
 * check flags that photo as not safe. It then checks that freeing deletes only the other phone
 * copy once the delete prompt is answered. Progress events are collected while the check runs.
 */
package expo.modules.photostashuploader.engine

import expo.modules.photostashuploader.TwoPhotosBackedUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Free up space deletes only the phone copies the desktop is verified to hold. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FreeUpTest {
    @Test
    fun onlyCopiesTheDesktopHoldsAreDeleted() {
        val progress = ArrayList<Map<String, Any?>>()
        val phone = TwoPhotosBackedUp { name, body -> if (name == "onFreeUpProgress") progress += body }
        val red = phone.red
        val blue = phone.blue
        val desktop = phone.desktop
        val host = phone.host
        // Before the desktop loses anything, both backed-up photos count toward the summary.
        assertEquals(2, (host.call("freeUpSummary") as Map<*, *>)["count"])

        // The desktop loses blue.png: the check finds it unsafe to delete.
        desktop.storedFilesDir.listFiles()!!.first { it.readBytes().contentEquals(blue.readBytes()) }.delete()
        // With blue gone from the desktop, the check counts one photo and flags one as not safe.
        val checked = host.call("checkForFreeUp") as Map<*, *>
        assertEquals(1, checked["count"])
        assertEquals(1, checked["notSafe"])
        host.pump(100)
        assertTrue(progress.isNotEmpty())

        // The call is left pending while the host pumps, so the delete prompt it raises can be
        // answered before the result is awaited.
        val freeing = host.module.call("freeUp", listOf())
        host.pump(200)
        assertTrue(host.answerDelete(true))
        assertEquals(1, (host.await(freeing) as Map<*, *>)["freed"])
        assertFalse(red.exists())
        assertTrue(blue.exists())
        desktop.stop()
    }
}

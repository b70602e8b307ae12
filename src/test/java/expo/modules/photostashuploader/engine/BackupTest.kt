/*
 * Checks that excluding a folder reaches the upload. With Screenshots turned off, only the Camera
 * clip is stored, its bytes match the source, and an onBackupStatus event reports one stored file.
 * The listener runs off the test thread, so the events list is guarded with synchronized both
 * where it is filled and where it is read.
 */
package expo.modules.photostashuploader.engine

import expo.modules.photostashuploader.backUp
import expo.modules.photostashuploader.pairedPhone
import expo.modules.photostashuploader.picture
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.desktop.DesktopStandIn

/** Backs a folder of pictures up to the desktop stand-in, in chunks of 1 KiB, leaving Screenshots out. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @Test
    fun theIncludedFoldersEndUpOnTheDesktopByteForByte() {
        val pictures = Files.createTempDirectory("pictures").toFile()
        // 5000 bytes in 1024-byte chunks makes five chunks: four full ones and a last one of 904
        // bytes.
        val clip = picture(pictures, "Camera", "clip.mp4", 5000, 7)
        picture(pictures, "Screenshots", "s.mp4", 300, 1)
        val desktop = DesktopStandIn(Files.createTempDirectory("desktop").toFile(), chunkSize = 1024).start()
        val events = ArrayList<Map<String, Any?>>()
        val host = pairedPhone(pictures, desktop) { name, body -> if (name == "onBackupStatus") synchronized(events) { events += body } }
        // The folder id is the pictures folder's name, then the subfolder, then a trailing slash.
        host.call("setFolderIncluded", "${pictures.name}/Screenshots/", "Screenshots", false)
        // The expected order lists Camera first and Screenshots second, so only the second folder
        // should be excluded.
        assertEquals(listOf(true, false), (host.call("backupFolders") as List<*>).map { (it as Map<*, *>)["included"] })

        host.backUp(stored = 1)
        val stored = desktop.storedFilesDir.listFiles()!!
        assertEquals(1, stored.size)
        assertArrayEquals(clip.readBytes(), stored[0].readBytes())
        // Status events can still arrive after the stored count is reached, so the host is pumped
        // before the events are read.
        host.pump(500)
        assertTrue(synchronized(events) { events.any { (it["counts"] as Map<*, *>)["stored"] == 1 } })
        desktop.stop()
    }
}

/*
 * Drives one paired phone through the whole backup lifecycle against a DesktopStandIn. Each step
 * builds on the state the previous step left behind: two photos stored, a pause, a third photo
 * picked up after a media change notice, a log line shipped, and the queue reset. The steps must
 * stay in this order, because each stored count assumes every file added so far.
 */
package expo.modules.photostashuploader.engine

import expo.modules.photostashuploader.backUp
import expo.modules.photostashuploader.backupCounts
import expo.modules.photostashuploader.pairedPhone
import expo.modules.photostashuploader.picture
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.desktop.DesktopStandIn

@RunWith(RobolectricTestRunner::class)
class BackupControlTest {
    @Test
    fun pauseStopsStartResumesWithNewPhotosLogsShipAndResetEmptiesTheQueue() {
        val pictures = Files.createTempDirectory("pictures").toFile()
        picture(pictures, "Camera", "a.mp4", 2000, 3)
        val desktop = DesktopStandIn(Files.createTempDirectory("desktop").toFile()).start()
        val host = pairedPhone(pictures, desktop)
        host.backUp(stored = 1)
        // No change is notified, so only lookForNewPhotos finds the new photo in the running backup.
        picture(pictures, "Camera", "b.mp4", 3000, 5)
        host.backUp(stored = 2, start = "lookForNewPhotos")

        host.call("pauseBackup")
        // After pauseBackup, the status map must say both phase "paused" and running false. A
        // pause that only relabels the phase, or only stops the current run, fails one of the two
        // checks.
        val paused = host.call("getBackupStatus") as Map<*, *>
        assertEquals("paused", paused["phase"])
        assertEquals(false, paused["running"])

        picture(pictures, "Camera", "c.mp4", 1000, 9)
        host.media.notifyChanged()
        host.backUp(stored = 3)
        assertEquals(3, desktop.storedFilesDir.listFiles()!!.size)

        host.call("log", "info", "a line for the desktop")
        // Success here means an empty error string. A missing key would read as null and fail the
        // check.
        assertEquals("", (host.call("shipLogs") as Map<*, *>)["error"])
        // The desktop files shipped logs under the id that getDeviceId returns, so the file name
        // ties the log to this phone.
        assertTrue(File(desktop.phoneLogsDir, "${host.call("getDeviceId")}.log").readText().contains("a line for the desktop"))

        // resetQueue is called as a module function and awaited, so it has finished before the
        // counts are read.
        host.await(host.module.call("resetQueue", listOf()))
        assertEquals(emptyMap<String, Any>(), host.backupCounts())
        desktop.stop()
    }
}

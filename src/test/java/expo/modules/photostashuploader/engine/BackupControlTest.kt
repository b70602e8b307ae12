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

        host.call("pauseBackup")
        val paused = host.call("getBackupStatus") as Map<*, *>
        assertEquals("paused", paused["phase"])
        assertEquals(false, paused["running"])

        picture(pictures, "Camera", "b.mp4", 3000, 5)
        host.media.notifyChanged()
        host.call("lookForNewPhotos")
        host.backUp(stored = 2)
        assertEquals(2, desktop.storedFilesDir.listFiles()!!.size)

        host.call("log", "info", "a line for the desktop")
        assertEquals("", (host.call("shipLogs") as Map<*, *>)["error"])
        assertTrue(File(desktop.phoneLogsDir, "${host.call("getDeviceId")}.log").readText().contains("a line for the desktop"))

        host.await(host.module.call("resetQueue", listOf()))
        assertEquals(emptyMap<String, Any>(), host.backupCounts())
        desktop.stop()
    }
}

package expo.modules.photostashuploader.engine

import expo.modules.photostashuploader.NativeLog
import expo.modules.photostashuploader.pairedPhone
import expo.modules.photostashuploader.picture
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.desktop.DesktopStandIn

/** A run started through the scheduler backs up a photo that came while backup was on. */
@RunWith(RobolectricTestRunner::class)
class BackgroundRunTest {
    @Test
    fun theSchedulersRunBacksUpANewPhoto() {
        val pictures = Files.createTempDirectory("pictures").toFile()
        // 1 KiB chunks keep the run busy past the worker's first look at the engine.
        val desktop = DesktopStandIn(Files.createTempDirectory("desktop").toFile(), chunkSize = 1024).start()
        val host = pairedPhone(pictures, desktop)
        fun waitFor(line: String) {
            val deadline = System.currentTimeMillis() + 60_000
            while (line !in NativeLog.readRecent(900000) && System.currentTimeMillis() < deadline) host.pump(100)
        }
        // Turning backup on starts a run of its own, which finds nothing to do.
        host.call("startBackup", null)
        waitFor("background run (backup turned on): nothing to do")
        host.pump(1000)

        // No change is notified, so only the run's own kick finds the new photo.
        val clip = picture(pictures, "Camera", "clip.mp4", 1024 * 1024, 7)
        BackupScheduler.runNow(host.activity, "test run")
        waitFor("background run (test run) ended")
        val log = NativeLog.readRecent(900000)
        assertTrue(log, "background run (test run) started: busy" in log)
        assertTrue(log, "background run (test run) ended" in log)
        assertArrayEquals(clip.readBytes(), desktop.storedFilesDir.listFiles()!!.single().readBytes())
        desktop.stop()
    }
}

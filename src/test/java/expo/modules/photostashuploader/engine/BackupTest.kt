package expo.modules.photostashuploader.engine

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.desktop.DesktopStandIn
import stubs.phone.PhoneHost

/** Backs a folder of pictures up to the desktop stand-in, in chunks of 1 KiB, leaving Screenshots out. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @Test
    fun theIncludedFoldersEndUpOnTheDesktopByteForByte() {
        val pictures = Files.createTempDirectory("pictures").toFile()
        val clip = File(pictures, "Camera/clip.mp4").apply { parentFile.mkdirs(); writeBytes(ByteArray(5000) { (it * 7).toByte() }) }
        File(pictures, "Screenshots/s.mp4").apply { parentFile.mkdirs(); writeBytes(ByteArray(300) { 1 }) }
        val desktop = DesktopStandIn(Files.createTempDirectory("desktop").toFile(), chunkSize = 1024).start()
        val events = ArrayList<Map<String, Any?>>()
        val host = PhoneHost(pictures) { name, body -> if (name == "onBackupStatus") synchronized(events) { events += body } }
        host.call("pairWithCode", desktop.qrPayload())
        val asked = host.module.call("requestPhotoAccess", listOf())
        host.pump(50)
        host.answerPermissions(true)
        assertEquals("full", host.await(asked))
        host.call("setFolderIncluded", "${pictures.name}/Screenshots/", "Screenshots", false)
        assertEquals(listOf(true, false), (host.call("backupFolders") as List<*>).map { (it as Map<*, *>)["included"] })

        host.call("startBackup", null)
        val deadline = System.currentTimeMillis() + 60_000
        fun counts() = (host.call("getBackupStatus") as Map<*, *>)["counts"] as Map<*, *>
        while (counts()["stored"] != 1 && System.currentTimeMillis() < deadline) host.pump(200)

        assertEquals(1, counts()["stored"])
        val stored = desktop.storedFilesDir.listFiles()!!
        assertEquals(1, stored.size)
        assertArrayEquals(clip.readBytes(), stored[0].readBytes())
        host.pump(500)
        assertTrue(synchronized(events) { events.any { (it["counts"] as Map<*, *>)["stored"] == 1 } })
        desktop.stop()
    }
}

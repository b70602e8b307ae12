package expo.modules.photostashuploader

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import stubs.desktop.DesktopStandIn
import stubs.phone.PhoneHost

/** A phone holding [pictures], paired with [desktop] by its QR payload, with full photo access. */
fun pairedPhone(pictures: File, desktop: DesktopStandIn, onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }): PhoneHost {
    val host = PhoneHost(pictures, onEvent)
    host.call("pairWithCode", desktop.qrPayload())
    val asked = host.module.call("requestPhotoAccess", listOf())
    host.pump(50)
    host.answerPermissions(true)
    assertEquals("full", host.await(asked))
    return host
}

/** The backup's counts by state. */
fun PhoneHost.backupCounts() = (call("getBackupStatus") as Map<*, *>)["counts"] as Map<*, *>

/**
 * Runs the phone until [stored] items are backed up (with their previews when [previews]), or a minute passes;
 * [start] is the call that sets it going: startBackup, or lookForNewPhotos in a running backup.
 */
fun PhoneHost.backUp(stored: Int, previews: Boolean = false, start: String = "startBackup") {
    call(start)
    val deadline = System.currentTimeMillis() + 60_000
    fun done() = backupCounts()["stored"] == stored && (!previews || (call("getBackupStatus") as Map<*, *>)["derivedLeft"] == 0)
    while (!done() && System.currentTimeMillis() < deadline) pump(200)
    assertEquals(stored, backupCounts()["stored"])
}

/** A [width]×[height] PNG photo of one [color] in [folder] under [pictures]; needs native graphics. */
fun photo(pictures: File, folder: String, name: String, width: Int, height: Int, color: Int) =
    File(pictures, "$folder/$name").apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

/** A file of [size] bytes in [folder] under [pictures], each byte from [fill]. */
fun picture(pictures: File, folder: String, name: String, size: Int, fill: Int) =
    File(pictures, "$folder/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { (it * fill).toByte() }) }

/** red.png and blue.png on a phone, backed up with their previews to a fresh desktop stand-in. */
class TwoPhotosBackedUp(onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    val pictures: File = Files.createTempDirectory("pictures").toFile()
    val red = photo(pictures, "Camera", "red.png", 64, 48, Color.RED)
    val blue = photo(pictures, "Camera", "blue.png", 30, 60, Color.BLUE)
    val desktop = DesktopStandIn(Files.createTempDirectory("desktop").toFile()).start()
    val host = pairedPhone(pictures, desktop, onEvent).apply { backUp(stored = 2, previews = true) }
}

/*
 * Calls the module's functions by name through a PhoneHost that has no pictures folder, and checks
 * what comes back. Settings read back the values just set, and log lines can be read and cleared.
 * The screen helpers answer, and the video view takes its props. Photo access follows the answer
 * given to the permission dialog, and a short pairing code is refused with its message.
 */
package expo.modules.photostashuploader

import expo.modules.kotlin.PromiseRejection
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.phone.PhoneHost

@RunWith(RobolectricTestRunner::class)
class ModuleCallTest {
    @Test
    fun functionsAreCalledByNameThroughTheDefinition() {
        val host = PhoneHost(null)
        assertTrue((host.call("hello") as String).startsWith("Hello from Kotlin"))
        // Each setter is followed by its getter, so one check covers both the write and the read
        // of the same setting.
        host.call("setServerUrl", "http://127.0.0.1:9")
        assertEquals("http://127.0.0.1:9", host.call("getServerUrl"))
        host.call("setAllowMobileData", true)
        assertEquals(true, host.call("getAllowMobileData"))
        host.call("setLook", "dark")
        assertEquals("dark", host.call("getLook"))
    }

    @Test
    fun logLinesAreReadAndCleared() {
        val host = PhoneHost(null)
        host.call("log", "warn", "something to remember")
        assertTrue((host.call("readLogs") as String).contains("something to remember"))
        host.call("clearLogs")
        assertFalse((host.call("readLogs") as String).contains("something to remember"))
    }

    @Test
    fun screenHelpersAnswerFromTheActivity() {
        val host = PhoneHost(null)
        assertEquals(setOf("top", "bottom"), (host.call("getSafeInsets") as Map<*, *>).keys)
        host.call("openBatterySettings")
        // openBatterySettings returns nothing useful, so the test reads the intent Robolectric
        // recorded on the application. It must be the app-details settings screen for this
        // package.
        val opened = shadowOf(host.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:" + host.activity.packageName, opened.dataString)
    }

    @Test
    fun theVideoViewTakesItsProps() {
        val view = PhoneHost(null).view(mapOf("source" to "file:///nowhere.mp4", "muted" to true, "loop" to true, "controls" to false)) as PhotostashVideoView
        assertEquals("file:///nowhere.mp4", view.source)
        assertEquals(listOf(true, true, false), listOf(view.getMuted(), view.getLoop(), view.getControls()))
    }

    @Test
    fun photoAccessFollowsTheUsersAnswer() {
        val host = PhoneHost(null)
        assertEquals("undetermined", host.call("getPhotoAccess"))
        // The call goes through module.call, so the test holds the pending result and can answer
        // the permission dialog before awaiting it. A denial turns undetermined into denied.
        val asked = host.module.call("requestPhotoAccess", listOf())
        host.pump(50)
        assertTrue(host.answerPermissions(false))
        assertEquals("denied", host.await(asked))

        // Asked again, the dialog opens and the promise waits for the user's grant.
        val askedAgain = host.module.call("requestPhotoAccess", listOf())
        host.pump(50)
        // isDone is still false here, so the second request did not answer from the earlier
        // denial. It waits for the grant, which gives full.
        assertFalse(askedAgain.isDone)
        assertTrue(host.answerPermissions(true))
        assertEquals("full", host.await(askedAgain))
    }

    @Test
    fun anIncompleteSixDigitCodeIsRefused() {
        // Five digits is one short. A call that returned instead of rejecting yields an empty
        // text, which fails the comparison with the full message.
        val refused = try { PhoneHost(null).call("pairWithSixDigitCode", "12345"); "" } catch (e: PromiseRejection) { e.message.orEmpty() }
        assertEquals("A pairing code is 6 digits.", refused)
    }
}

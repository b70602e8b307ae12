package expo.modules.photostashuploader

import expo.modules.kotlin.PromiseRejection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.phone.PhoneHost

@RunWith(RobolectricTestRunner::class)
class ModuleCallTest {
    @Test
    fun functionsAreCalledByNameThroughTheDefinition() {
        val host = PhoneHost(null)
        assertTrue((host.call("hello") as String).startsWith("Hello from Kotlin"))
        host.call("setServerUrl", "http://127.0.0.1:9")
        assertEquals("http://127.0.0.1:9", host.call("getServerUrl"))
    }

    @Test
    fun photoAccessFollowsTheUsersAnswer() {
        val host = PhoneHost(null)
        assertEquals("undetermined", host.call("getPhotoAccess"))
        val asked = host.module.call("requestPhotoAccess", listOf())
        host.pump(50)
        assertTrue(host.answerPermissions(false))
        assertEquals("denied", host.await(asked))
    }

    @Test(expected = PromiseRejection::class)
    fun anIncompleteSixDigitCodeIsRefused() {
        PhoneHost(null).call("pairWithSixDigitCode", "12345")
    }
}

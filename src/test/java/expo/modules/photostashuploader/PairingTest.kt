/*
 * Pairs a PhoneHost with a DesktopStandIn on a free local port, in three ways: by QR payload, by
 * six-digit code through the relay, and after the desktop was unreachable. It also finds the
 * desktop through the shadowed network service discovery. It checks the crypto self-test, and that
 * a sealed answer opens only with its exact bytes and associated data. JUnit builds a fresh
 * instance for every test, so each test gets its own desktop, stopped in stopDesktop.
 */
package expo.modules.photostashuploader

import expo.modules.kotlin.PromiseFuture
import expo.modules.kotlin.PromiseRejection
import expo.modules.photostashuploader.engine.PsCrypto
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.desktop.DesktopStandIn
import stubs.phone.PhoneHost
import stubs.phone.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNsdManager::class])
class PairingTest {
    /**
     * Opening and closing a socket on port 0 yields a free port number. The desktop can then be
     * restarted on that same number, and discovery can be pointed at it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val desktop = DesktopStandIn(Files.createTempDirectory("desktop").toFile(), port).start()
    private val host = PhoneHost(null)

    @After
    fun stopDesktop() = desktop.stop()

    /**
     * Runs a call and gives back its rejection message, or an empty text when the call returned
     * instead.
     */
    private fun rejection(name: String, vararg args: Any?): String =
        try { host.call(name, *args); "" } catch (e: PromiseRejection) { e.message.orEmpty() }

    @Test
    fun theQrPayloadPairsAndUnpairForgets() {
        host.call("pairWithCode", desktop.qrPayload())
        assertEquals(desktop.serverId, (host.call("getPairing") as Map<*, *>)["serverId"])
        host.call("unpair")
        assertNull(host.call("getPairing"))
    }

    @Test
    fun aSixDigitCodePairsThroughTheRelayAndAWrongOneIsRefused() {
        StoredSettings.setRelayOrigin(host.activity, desktop.baseUrl)
        val code = desktop.newSixDigitCode()
        // Picks a code that cannot be the real one: 000000, or 111111 when 000000 is the real
        // code. A wrong code removes nothing at the relay, so the real code still claims
        // afterwards.
        val wrong = if (code == "000000") "111111" else "000000"
        assertTrue(rejection("pairWithSixDigitCode", wrong).contains("That code is wrong"))
        val paired = host.call("pairWithSixDigitCode", code) as Map<*, *>
        // A code pairing waits for Allow on the desktop, so the answer says pending, yet
        // getPairing already names the desktop.
        assertEquals(true, paired["pending"])
        assertEquals(desktop.serverId, (host.call("getPairing") as Map<*, *>)["serverId"])
    }

    @Test
    fun aRetryAfterTheDesktopWasUnreachableSendsTheSameKey() {
        val qr = desktop.qrPayload()
        // With the desktop stopped, both attempts fail. The pending_public preference keeps the
        // same phone key across them. The desktop accepts a token again only from the key that
        // first used it.
        desktop.stop()
        val prefs = host.activity.getSharedPreferences("photostash-pairing", 0)
        assertTrue(rejection("pairWithCode", qr).isNotEmpty())
        val key = prefs.getString("pending_public", null)
        assertNotNull(key)
        assertTrue(rejection("pairWithCode", qr).isNotEmpty())
        assertEquals(key, prefs.getString("pending_public", null))
        desktop.start()
        host.call("pairWithCode", qr)
        assertEquals(desktop.serverId, (host.call("getPairing") as Map<*, *>)["serverId"])
    }

    @Test
    fun desktopsOnTheNetworkAreFound() {
        // Discovery is pointed at the desktop's address through the nsd system property. Exactly
        // this one desktop must come back.
        System.setProperty("nsd", "127.0.0.1:$port")
        val found = host.call("discoverDesktops", 3000.0) as List<*>
        assertEquals(listOf(desktop.serverId), found.map { (it as Map<*, *>)["serverId"] })
    }

    @Test
    fun theSelfTestChecksTheDesktopKey() {
        assertEquals(true, (host.call("cryptoSelfTest", desktop.publicKeyHex) as Map<*, *>)["ok"])
        // "00" is not a usable public key, so the self-test answers ok false instead of rejecting.
        assertEquals(false, (host.call("cryptoSelfTest", "00") as Map<*, *>)["ok"])
        // The promise-taking body answers the same way.
        val answer = PromiseFuture().also { SelfTestAsyncFunction().invoke(arrayOf(desktop.publicKeyHex), it) }
        assertEquals(true, (answer.future.get() as Map<*, *>)["ok"])
    }

    @Test
    fun aTamperedOrRedirectedSealedAnswerDoesNotOpen() {
        // The key is the bytes 0 to 31. Adding 1 to the last sealed byte makes open return null.
        // So does the status 500 in place of 200, because the status is part of the associated
        // data.
        val key = ByteArray(32) { it.toByte() }
        val aad = PsCrypto.Aad.pairResponse("04ab", 200)
        val sealed = PsCrypto.seal(key, "answer".toByteArray(), aad)
        assertArrayEquals("answer".toByteArray(), PsCrypto.open(key, sealed, aad))
        assertNull(PsCrypto.open(key, sealed.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }, aad))
        assertNull(PsCrypto.open(key, sealed, PsCrypto.Aad.pairResponse("04ab", 500)))
    }
}

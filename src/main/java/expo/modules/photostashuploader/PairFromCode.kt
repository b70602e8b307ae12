package expo.modules.photostashuploader

import android.content.Context
import expo.modules.photostashuploader.engine.PairingStore

/**
 * Pairs this phone from a typed code by first claiming that code at the relay, then pairing with
 * the payload the claim returns.
 */
internal class PairFromCode(
    private val appContext: Context,
    private val code: String,
) : () -> PairingStore.PairResult {
    override fun invoke(): PairingStore.PairResult {
        // A stored relay origin is used when present; otherwise the built-in default origin is
        // used.
        val relay = StoredSettings.relayOrigin(appContext) ?: "https://relay.example"
        // Surrounding whitespace is trimmed from the code before the claim.
        val payload = PairingStore.claimCode(code.trim(), relay)
        return PairingStore.pair(appContext, payload, phoneName(appContext))
    }
}

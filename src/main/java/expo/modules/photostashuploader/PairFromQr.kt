/*
 * Pairs this phone with a desktop using the raw text of a QR code and this phone's name.
 */
package expo.modules.photostashuploader

import android.content.Context
import expo.modules.photostashuploader.engine.PairingStore

internal class PairFromQr(
    private val appContext: Context,
    private val qrText: String,
) : () -> PairingStore.PairResult {
    override fun invoke(): PairingStore.PairResult {
        return PairingStore.pair(appContext, qrText, phoneName(appContext))
    }
}

/*
 * Runs PsCrypto.selfTest on a passphrase string taken from the call's arguments.
 */
package expo.modules.photostashuploader

import expo.modules.kotlin.Promise
import expo.modules.photostashuploader.engine.PsCrypto

class SelfTestAsyncFunction : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        // The second argument is taken as the self-test input.
        val passphrase = (promise as Any) as String
        PsCrypto.selfTest(passphrase)
    }
}

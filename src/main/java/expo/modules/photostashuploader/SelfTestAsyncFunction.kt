/*
 * Runs PsCrypto.selfTest on a passphrase string taken from the call's arguments.
 */
package expo.modules.photostashuploader

import expo.modules.kotlin.Promise
import expo.modules.photostashuploader.engine.PsCrypto

class SelfTestAsyncFunction : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        // The first argument is taken as the self-test input, and the result settles the promise.
        val passphrase = args[0] as String
        promise.resolve(PsCrypto.selfTest(passphrase))
    }
}

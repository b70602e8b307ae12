/*
 * Forwards the first argument to PsCrypto.selfTest unchanged.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.PsCrypto

/**
 * Async function body: runs the PsCrypto self-test on the string argument.
 */
object SelfTestFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    // A missing, null or non-string first element throws before selfTest runs.
    return PsCrypto.selfTest(args[0] as String)
  }
}

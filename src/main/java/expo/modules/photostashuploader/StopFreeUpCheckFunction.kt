/*
 * Ignores its argument array, calls LibraryEngine.stopFreeUpCheck, and returns Unit as its result
 * value, nothing else.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.LibraryEngine

internal class StopFreeUpCheckFunction : Function1<Array<Any?>, Any> {
  override fun invoke(it: Array<Any?>): Any {
    LibraryEngine.stopFreeUpCheck()
    return Unit
  }
}

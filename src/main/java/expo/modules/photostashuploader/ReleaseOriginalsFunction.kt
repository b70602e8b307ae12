/*
 * Ignores its argument array, calls LibraryEngine.releaseOriginals, and returns Unit as its result
 * value, nothing else.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.LibraryEngine

internal class ReleaseOriginalsFunction : Function1<Array<Any?>, Any> {
  override fun invoke(it: Array<Any?>): Any {
    LibraryEngine.releaseOriginals()
    return Unit
  }
}

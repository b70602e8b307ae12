/*
 * Ignores the argument array and passes back whatever LibraryEngine.clearCache returns, so no
 * index errors can arise.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.LibraryEngine

/**
 * Async function body: clears the library cache.
 */
object ClearLibraryCacheFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return LibraryEngine.clearCache()
  }
}

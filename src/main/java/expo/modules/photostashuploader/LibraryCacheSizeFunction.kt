/*
 * The argument array is never indexed, so any length works; the value of LibraryEngine.cacheSize
 * becomes the result unchanged.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.LibraryEngine

/**
 * Async function body: returns the library cache size.
 */
object LibraryCacheSizeFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return LibraryEngine.cacheSize()
  }
}

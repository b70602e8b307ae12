/*
 * Needs no arguments: the array is never indexed, so any length, including zero, is accepted
 * before LibraryEngine.albums runs.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.LibraryEngine

/**
 * Async function body: returns the library albums.
 */
object LibraryAlbumsFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return LibraryEngine.albums()
  }
}

/*
 * No element of the argument array is read; LibraryEngine.freeUpSummary is called once per invoke
 * and its value returned.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.LibraryEngine

/**
 * Async function body: returns the library free-up summary.
 */
object FreeUpSummaryFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return LibraryEngine.freeUpSummary()
  }
}

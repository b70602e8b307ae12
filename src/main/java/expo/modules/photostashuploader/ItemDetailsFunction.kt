/*
 * Casts the first argument to a string and returns LibraryEngine.details for it as the call's
 * result.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.LibraryEngine

/**
 * Async function body: returns the library details for the string argument.
 */
object ItemDetailsFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return LibraryEngine.details(args[0] as String)
  }
}

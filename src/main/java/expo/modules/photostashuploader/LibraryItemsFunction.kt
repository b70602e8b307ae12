/*
 * Reads nothing from the argument array and returns LibraryEngine.items directly, so an empty
 * array works.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.LibraryEngine

/**
 * Async function body: returns the library items.
 */
object LibraryItemsFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return LibraryEngine.items()
  }
}

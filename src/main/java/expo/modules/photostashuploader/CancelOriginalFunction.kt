/*
 * Unpacks a string and an int from the arguments for LibraryEngine.cancelOriginal, then returns
 * Unit.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.LibraryEngine

/**
 * Function body: cancels the original for the given string id and int argument.
 */
object CancelOriginalFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    // Fewer than two elements, a null, or a mistyped one makes a cast throw before the call.
    LibraryEngine.cancelOriginal(args[0] as String, args[1] as Int)
    return Unit
  }
}

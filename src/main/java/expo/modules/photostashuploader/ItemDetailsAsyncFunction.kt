/*
 * Receives an argument array and a Promise: the first argument is the item key passed to
 * LibraryEngine.details, and the promise is resolved with its answer.
 */
package expo.modules.photostashuploader

import expo.modules.kotlin.Promise
import expo.modules.photostashuploader.engine.LibraryEngine

/**
 * Body used when the last parameter is a Promise: the key comes from the arguments
 * and the details settle the promise.
 */
object ItemDetailsAsyncFunction : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    promise.resolve(LibraryEngine.details(args[0] as String))
  }
}

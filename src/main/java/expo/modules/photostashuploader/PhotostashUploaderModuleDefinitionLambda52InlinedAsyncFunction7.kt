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
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunction7 : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(_it: Array<Any?>, promise: Promise) {
    promise.resolve(LibraryEngine.details(_it[0] as kotlin.String))
    }
}

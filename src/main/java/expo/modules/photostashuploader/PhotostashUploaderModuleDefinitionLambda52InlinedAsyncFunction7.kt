/*
 * Receives an argument array and a Promise; only the promise is used, cast and passed to
 * LibraryEngine.details, and nothing is resolved here.
 */
package expo.modules.photostashuploader

import expo.modules.kotlin.Promise
import expo.modules.photostashuploader.engine.LibraryEngine

/**
 * Body used when the first parameter is a Promise: the promise itself is
 * handed to LibraryEngine.details as the argument.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunction7 : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(_it: Array<Any?>, promise: Promise) {
    LibraryEngine.details(promise as kotlin.String)
    }
}

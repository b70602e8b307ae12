/*
 * Stateless; each invoke call builds the Promise type through typeOf, taking no input and keeping
 * nothing.
 */
package expo.modules.photostashuploader

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of Promise.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunction5 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<Promise>()
    }
}

/*
 * Holds no state, so repeated invoke calls always yield an equal String type descriptor.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of String.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunctionWithPromise10 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
    }
}

/*
 * Keeps no state; every invoke call returns a typeOf descriptor for non-nullable String.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of String.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunctionWithPromise3 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
    }
}

/*
 * Takes no input and keeps no state, returning the non-nullable String type from typeOf.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of String.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunctionWithPromise18 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
    }
}

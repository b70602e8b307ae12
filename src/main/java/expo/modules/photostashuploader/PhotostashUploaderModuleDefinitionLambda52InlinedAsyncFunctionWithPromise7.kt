/*
 * No input and no state: invoke builds the non-nullable String type with typeOf each call.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of String.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunctionWithPromise7 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
    }
}

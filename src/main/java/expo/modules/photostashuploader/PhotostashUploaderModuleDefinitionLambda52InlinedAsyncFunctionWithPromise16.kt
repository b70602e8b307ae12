/*
 * Stateless; each invoke call takes no input and builds the non-nullable String type with typeOf.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of String.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunctionWithPromise16 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
    }
}

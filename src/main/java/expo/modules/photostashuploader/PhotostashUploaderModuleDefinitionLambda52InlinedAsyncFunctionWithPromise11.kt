/*
 * Stateless; invoke returns the reflected type of a non-nullable list whose element type is
 * non-nullable String.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of List<String>.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunctionWithPromise11 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<List<String>>()
    }
}

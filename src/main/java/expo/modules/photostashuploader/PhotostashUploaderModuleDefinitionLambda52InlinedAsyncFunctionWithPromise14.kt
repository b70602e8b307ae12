/*
 * Stateless provider; because typeOf is reified, the returned type keeps its String element
 * argument, not just List.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of List<String>.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunctionWithPromise14 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<List<String>>()
    }
}

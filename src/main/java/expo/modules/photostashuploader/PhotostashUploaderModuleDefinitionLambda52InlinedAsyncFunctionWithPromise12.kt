/*
 * Takes no input; typeOf keeps the String type argument, so the result describes List<String>
 * rather than a bare List.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of List<String>.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunctionWithPromise12 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<List<String>>()
    }
}

/*
 * Stateless provider: invoke takes no arguments and computes the String type with typeOf on each
 * call.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of String.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunctionWithPromise1 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
    }
}

/*
 * Stateless; each call to invoke returns a fresh typeOf result for String and takes no input.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of String.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedAsyncFunction8 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
    }
}

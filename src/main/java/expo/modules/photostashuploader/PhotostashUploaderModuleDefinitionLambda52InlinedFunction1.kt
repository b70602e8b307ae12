/*
 * Stateless; invoke takes no input and returns the non-nullable String type from typeOf.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of String.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedFunction1 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
    }
}

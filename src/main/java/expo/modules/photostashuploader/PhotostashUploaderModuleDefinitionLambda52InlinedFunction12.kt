/*
 * No input, no state: invoke yields the non-nullable String type from typeOf each time.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of String.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedFunction12 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
    }
}

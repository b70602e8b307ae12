/*
 * Keeps no state; each invoke returns the non-nullable String type built by typeOf.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of String.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedFunction11 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
    }
}

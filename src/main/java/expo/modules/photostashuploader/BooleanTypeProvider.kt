/*
 * Stateless; invoke takes no input and returns the non-nullable Kotlin Boolean type through
 * typeOf.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of Boolean.
 */
object BooleanTypeProvider : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}

/*
 * Stateless; invoke takes no input and returns, through typeOf, the non-nullable Kotlin Double
 * type.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of Double.
 */
object DoubleTypeProvider : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<Double>()
  }
}

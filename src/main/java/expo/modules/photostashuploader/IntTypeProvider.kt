/*
 * Stateless; each invoke builds, with typeOf, the non-nullable Kotlin Int type and takes no input.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of Int.
 */
object IntTypeProvider : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<Int>()
  }
}

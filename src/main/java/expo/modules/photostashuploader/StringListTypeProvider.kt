/*
 * Stateless; the reified typeOf call keeps the String element argument, giving a full non-nullable
 * List<String> type.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of List<String>.
 */
object StringListTypeProvider : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<List<String>>()
  }
}

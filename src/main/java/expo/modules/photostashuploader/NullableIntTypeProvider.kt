/*
 * Returns the reflected KType of nullable Int, so null stays an allowed value.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableIntTypeProvider : Function0<KType> {
  override fun invoke() = typeOf<Int?>()
}

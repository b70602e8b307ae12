/*
 * Returns the reflected KType of nullable String, so a missing value arrives as null.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableStringTypeProvider : Function0<KType> {
  override fun invoke() = typeOf<String?>()
}

/*
 * Returns the reflected KType of non-null Int, so null is not accepted.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
internal object PhotostashUploaderModuleDefinitionLambda52InlinedFunction9 : Function0<KType> {
  override fun invoke() = typeOf<Int>()
}

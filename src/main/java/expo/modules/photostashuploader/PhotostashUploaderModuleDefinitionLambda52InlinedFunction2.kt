/*
 * Returns the reflected KType of non-null String on each call, taking no arguments.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
internal object PhotostashUploaderModuleDefinitionLambda52InlinedFunction2 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}

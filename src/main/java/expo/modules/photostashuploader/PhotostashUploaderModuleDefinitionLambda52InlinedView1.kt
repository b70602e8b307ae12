/*
 * Returns the reflected KType of PhotostashVideoView, the video player view class defined in this
 * package.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
internal object PhotostashUploaderModuleDefinitionLambda52InlinedView1 : Function0<KType> {
  override fun invoke() = typeOf<PhotostashVideoView>()
}

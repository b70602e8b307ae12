/*
 * Returns the reflected KType of PhotostashVideoView, the video player view class defined in this
 * package.
 */
package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object VideoViewTypeProvider : Function0<KType> {
  override fun invoke() = typeOf<PhotostashVideoView>()
}

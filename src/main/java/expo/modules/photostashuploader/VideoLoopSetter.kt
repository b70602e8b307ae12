/*
 * Copies the given loop flag onto the video view's loop property.
 */
package expo.modules.photostashuploader

internal object VideoLoopSetter : (PhotostashVideoView, Boolean) -> Unit {
    override fun invoke(view: PhotostashVideoView, loop: Boolean) {
        view.loop = loop
    }
}

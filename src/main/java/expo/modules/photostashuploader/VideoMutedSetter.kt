/*
 * Copies the given muted flag onto the video view's muted property.
 */
package expo.modules.photostashuploader

internal object VideoMutedSetter : (PhotostashVideoView, Boolean) -> Unit {
    override fun invoke(view: PhotostashVideoView, muted: Boolean) {
        view.muted = muted
    }
}

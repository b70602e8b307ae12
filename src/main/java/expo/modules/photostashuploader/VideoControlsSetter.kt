/*
 * Copies the given controls flag onto the video view's controls property.
 */
package expo.modules.photostashuploader

internal object VideoControlsSetter : (PhotostashVideoView, Boolean) -> Unit {
    override fun invoke(view: PhotostashVideoView, controls: Boolean) {
        view.controls = controls
    }
}

/*
 * Copies the given source string, which may be null, onto the video view.
 */
package expo.modules.photostashuploader

internal object VideoSourceSetter : (PhotostashVideoView, String?) -> Unit {
    override fun invoke(view: PhotostashVideoView, source: String?) {
        view.source = source
    }
}

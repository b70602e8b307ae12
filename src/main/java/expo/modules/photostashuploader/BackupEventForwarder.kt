/*
 * Sends any engine event to the module under the event name it was given.
 */
package expo.modules.photostashuploader

internal class BackupEventForwarder(
    private val module: PhotostashUploaderModule,
) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(name: String, body: Map<String, Any?>) {
        module.sendEvent(name, body)
    }
}

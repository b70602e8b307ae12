/*
 * Passes each backup status map to the module as an onBackupStatus event.
 */
package expo.modules.photostashuploader

internal class BackupStatusListener(
    private val module: PhotostashUploaderModule,
) : (Map<String, Any>) -> Unit {
    override fun invoke(status: Map<String, Any>) {
        module.sendEvent("onBackupStatus", status)
    }
}

/*
 * Handles the end of a photo permission request: it marks access as asked, then reads the current
 * access level, logs it and resolves the promise with it.
 */
package expo.modules.photostashuploader

import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.kotlin.Promise
import expo.modules.photostashuploader.engine.MediaAccess

internal class PhotoAccessListener(
    private val module: PhotostashUploaderModule,
    private val promise: Promise,
) : PermissionsResponseListener {
    /**
     * The per-permission responses in result are not read; the level comes from
     * MediaAccess.current instead.
     */
    override fun onResult(result: Map<String, PermissionsResponse>) {
        MediaAccess.markAsked(module.context)
        val level = MediaAccess.current(module.context)
        NativeLog.info("photo access: $level")
        promise.resolve(level)
    }
}

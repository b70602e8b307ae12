/*
 * Resets the backup engine; the promise resolves with null only when BackupEngine.reset calls its
 * completion callback.
 */
package expo.modules.photostashuploader

import expo.modules.kotlin.Promise
import expo.modules.photostashuploader.engine.BackupEngine

// ---- backup ------------------------------------------------------------------

class ResetBackupFunction : (Array<Any?>, Promise) -> Unit {
    /**
     * The args array is never read here; only the promise is used.
     */
    override fun invoke(args: Array<Any?>, promise: Promise) {
        BackupEngine.reset(ResolveNullAction(promise))
    }
}

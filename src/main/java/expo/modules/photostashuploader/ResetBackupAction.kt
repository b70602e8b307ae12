/*
 * Resets the backup engine using the promise taken from the first argument.
 */
package expo.modules.photostashuploader

import expo.modules.kotlin.Promise
import expo.modules.photostashuploader.engine.BackupEngine

class ResetBackupAction : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        // An empty array or a non-Promise first element throws here before any reset starts.
        val promise = args[0] as Promise
        BackupEngine.reset(ResolveNullAction(promise))
    }
}

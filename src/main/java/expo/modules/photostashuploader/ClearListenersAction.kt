/*
 * Detaches the backup status listener and the library event listener by setting each to null.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.BackupEngine
import expo.modules.photostashuploader.engine.LibraryEngine

internal object ClearListenersAction : () -> Unit {
    override fun invoke() {
        BackupEngine.setStatusListener(null)
        LibraryEngine.setEventListener(null)
    }
}

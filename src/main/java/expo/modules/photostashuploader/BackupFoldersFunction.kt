/*
 * Calls BackupEngine.backupFolders once per invoke and returns its value; the argument array is
 * never indexed, so it may be empty.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.BackupEngine

/**
 * Async function body: returns the backup folders.
 */
object BackupFoldersFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return BackupEngine.backupFolders()
  }
}

/*
 * Unpacks two strings and a boolean from the first three slots and hands them, in order, to
 * BackupEngine.setFolderIncluded, returning Unit.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.BackupEngine

/**
 * Function body: sets whether a backup folder is included.
 */
object SetFolderIncludedFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    // An array shorter than three or a mistyped element throws before setFolderIncluded runs.
    BackupEngine.setFolderIncluded(args[0] as String, args[1] as String, args[2] as Boolean)
    return Unit
  }
}

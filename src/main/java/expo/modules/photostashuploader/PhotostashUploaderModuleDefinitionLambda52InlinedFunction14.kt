/*
 * Unpacks two strings and a boolean from the first three slots and hands them, in order, to
 * BackupEngine.setFolderIncluded, returning Unit.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.BackupEngine

/**
 * Function body: sets whether a backup folder is included.
 */
object PhotostashUploaderModuleDefinitionLambda52InlinedFunction14 : Function1<Array<Any?>, Any?> {
  override fun invoke(_it: Array<Any?>): Any? {
    // An array shorter than three or a mistyped element throws before setFolderIncluded runs.
    BackupEngine.setFolderIncluded(_it[0] as kotlin.String, _it[1] as kotlin.String, _it[2] as kotlin.Boolean)
    return Unit
    }
}

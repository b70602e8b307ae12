/*
 * Ignores the argument array entirely and hands back whatever BackupEngine.status returns as the
 * call's result.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.BackupEngine

/**
 * Async function body: returns the backup status.
 */
object BackupStatusFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return BackupEngine.status()
  }
}

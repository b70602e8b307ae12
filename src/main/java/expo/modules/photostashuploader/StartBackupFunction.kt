/*
 * Casts the first argument to Int? and hands it to BackupEngine.start. Null is allowed, and any
 * other type throws.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.BackupEngine

internal class StartBackupFunction : Function1<Array<Any?>, Any> {
  override fun invoke(args: Array<Any?>): Any {
    BackupEngine.start(args[0] as Int?)
    return Unit
  }
}

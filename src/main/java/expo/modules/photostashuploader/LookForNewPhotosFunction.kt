/*
 * Ignores its argument array, calls BackupEngine.kick, and returns Unit as its result value.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.BackupEngine

internal class LookForNewPhotosFunction : Function1<Array<Any?>, Any> {
  override fun invoke(it: Array<Any?>): Any {
    BackupEngine.kick()
    return Unit
  }
}

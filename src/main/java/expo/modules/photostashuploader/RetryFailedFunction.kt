/*
 * Ignores its argument array, calls BackupEngine.retryFailed, and returns Unit as its result
 * value.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.BackupEngine

internal class RetryFailedFunction : Function1<Array<Any?>, Any> {
  override fun invoke(it: Array<Any?>): Any {
    BackupEngine.retryFailed()
    return Unit
  }
}

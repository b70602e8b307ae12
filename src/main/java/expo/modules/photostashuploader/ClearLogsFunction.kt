/*
 * Never reads its argument array; the result is whatever NativeLog.clear returns, passed through.
 */
package expo.modules.photostashuploader

/**
 * Async function body: clears the native log.
 */
object ClearLogsFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return NativeLog.clear()
  }
}

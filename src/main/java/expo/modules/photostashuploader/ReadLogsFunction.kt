/*
 * Ignores its argument array and returns NativeLog.readRecent called with the fixed value 900000.
 */
package expo.modules.photostashuploader

/**
 * Async function body: reads the recent native log entries.
 */
object ReadLogsFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    return NativeLog.readRecent(900000)
  }
}

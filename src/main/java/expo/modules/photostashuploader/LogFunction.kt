/*
 * Casts the first two arguments to String and passes them to NativeLog.write, with "js" as its
 * middle argument.
 */
package expo.modules.photostashuploader

internal class LogFunction : Function1<Array<Any?>, Any> {
  override fun invoke(args: Array<Any?>): Any {
    NativeLog.write(args[0] as String, "js", args[1] as String)
    return Unit
  }
}

/*
 * Casts the first two arguments to String and passes them to NativeLog.write, with "js" as its
 * middle argument.
 */
package expo.modules.photostashuploader

internal class PhotostashUploaderModuleDefinitionLambda52InlinedFunction3 : Function1<Array<Any?>, Any> {
  override fun invoke(args: Array<Any?>): Any {
    val arg0 = args[0] as String
    val arg1 = args[1] as String
    NativeLog.write(arg0, "js", arg1)
    return Unit
  }
}

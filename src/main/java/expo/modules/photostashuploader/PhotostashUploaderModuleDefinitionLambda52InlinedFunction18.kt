/*
 * Casts the first argument to Int? and hands it to BackupEngine.start. Null is allowed, and any
 * other type throws.
 */
package expo.modules.photostashuploader

import expo.modules.photostashuploader.engine.BackupEngine

internal class PhotostashUploaderModuleDefinitionLambda52InlinedFunction18 : Function1<Array<Any?>, Any> {
  override fun invoke(args: Array<Any?>): Any {
    val arg0 = args[0] as Int?
    BackupEngine.start(arg0)
    return Unit
  }
}

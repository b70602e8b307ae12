package expo.modules.photostashuploader

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the KType of Promise, built with typeOf, for use at run time.
 */
object PromiseTypeProvider : () -> KType {
    override fun invoke(): KType {
        return typeOf<Promise>()
    }
}

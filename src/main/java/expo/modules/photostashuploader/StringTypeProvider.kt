package expo.modules.photostashuploader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the KType of String, built with typeOf, at run time.
 */
object StringTypeProvider : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}

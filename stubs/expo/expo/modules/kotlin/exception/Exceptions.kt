/*
 * Stand-in for Expo modules core's exceptions: the one the module throws when the React context
 * is gone.
 */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String) : Exception(message)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost.")
}

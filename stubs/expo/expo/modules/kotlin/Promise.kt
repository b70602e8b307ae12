/*
 * Stand-in for Expo modules core's Promise, the handle through which an AsyncFunction settles its
 * JavaScript promise. PromiseFuture is the host side: the caller waits on it for the value or the
 * rejection.
 */
package expo.modules.kotlin

import java.util.concurrent.CompletableFuture

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

/** A rejection as JavaScript sees it: the code and the message. */
class PromiseRejection(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

class PromiseFuture : Promise {
  val future = CompletableFuture<Any?>()
  override fun resolve(value: Any?) { future.complete(value) }
  override fun reject(code: String, message: String?, cause: Throwable?) {
    future.completeExceptionally(PromiseRejection(code, message, cause))
  }
}

/*
 * Completion callback that resolves its promise with null, giving the caller no value.
 */
package expo.modules.photostashuploader

import expo.modules.kotlin.Promise

internal class ResolveNullAction(
    private val promise: Promise,
) : () -> Unit {
    override fun invoke() {
        promise.resolve(null)
    }
}

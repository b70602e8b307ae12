/*
 * Callback that passes an asynchronous Result and its stored promise to the module's answer
 * method.
 */
package expo.modules.photostashuploader

import expo.modules.kotlin.Promise

internal class PromiseAnswer(
    private val module: PhotostashUploaderModule,
    private val promise: Promise,
) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        module.answer(promise, result)
    }
}

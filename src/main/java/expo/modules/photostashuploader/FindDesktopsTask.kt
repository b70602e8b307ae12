/*
 * Runs a blocking desktop discovery on the calling thread, then resolves the promise with one map
 * of name, serverId and url per desktop found.
 */
package expo.modules.photostashuploader

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.photostashuploader.engine.Discovery

internal class FindDesktopsTask(
    private val appContext: Context,
    private val seconds: Double,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        // The timeout is seconds times 1000, truncated by toLong, so 2.5 gives 2500 milliseconds.
        val found = Discovery.find(appContext, (seconds * 1000).toLong())
        promise.resolve(found.map { mapOf("name" to it.name, "serverId" to it.serverId, "url" to it.url) })
    }
}

/*
 * The start of the app here: the host example. Under Robolectric it starts the app with the phone
 * stand-ins (PhoneHost), then reads the calls file named by -Dcalls, one per line: a module
 * function's name and its JSON arguments (`setServerUrl ["http://127.0.0.1:8080"]`), or a host
 * action: `!grant`/`!deny` the open permission dialog, `!approve`/`!decline` the open delete
 * dialog, `!view {props}` to make the video view, `!back`, `!wait seconds`. It prints each result,
 * rejection and event. -Dpictures names the phone's folder of pictures, -Dnsd the desktops on the
 * network, -Drelay the relay origin the phone has stored (the desktop stand-in's). Started with the README's command; without -Dcalls it does nothing.
 */
package stubs.phone

import expo.modules.photostashuploader.StoredSettings
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNsdManager::class])
// The phone decodes and encodes real pictures, so previews of the backed-up photos can be made.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
  @Test
  fun run() {
    val calls = System.getProperty("calls") ?: return
    val host = PhoneHost(System.getProperty("pictures")?.let(::File)) { name, body -> println("event $name ${JSONObject(body)}") }
    System.getProperty("relay")?.let { StoredSettings.setRelayOrigin(host.activity, it) }
    for (line in File(calls).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      val name = line.substringBefore(' ')
      val rest = line.substringAfter(' ', "").trim()
      println("> $line")
      when (name) {
        "!grant", "!deny" -> println("permission dialog answered: ${host.answerPermissions(name == "!grant")}")
        "!approve", "!decline" -> println("delete dialog answered: ${host.answerDelete(name == "!approve")}")
        "!view" -> println("view: ${describe(host.view(JSONObject(rest.ifEmpty { "{}" }).toMap()))}")
        "!back" -> host.activity.onBackPressed().also { println("back: finishing=${host.activity.isFinishing}") }
        "!wait" -> host.pump((rest.toDouble() * 1000).toLong())
        else -> {
          val args = JSONArray(rest.ifEmpty { "[]" }).toList()
          val call = host.module.call(name, args)
          call.whenComplete { value, error ->
            val cause = (error as? java.util.concurrent.CompletionException)?.cause ?: error
            println(if (cause == null) "= $name ${JSONObject.wrap(value)}"
              else "! $name ${(cause as? expo.modules.kotlin.PromiseRejection)?.code ?: cause.javaClass.simpleName}: ${cause.message}")
          }
          runCatching { host.await(call) }
          if (!call.isDone) println("… $name waits for the user")
        }
      }
    }
    host.pump(200)
  }

  private fun describe(view: android.view.View): String {
    val video = view as expo.modules.photostashuploader.PhotostashVideoView
    return "${view.javaClass.simpleName} source=${video.source} muted=${video.muted} loop=${video.loop} controls=${video.controls}"
  }

  private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { plain(get(it)) }
  private fun JSONArray.toList(): List<Any?> = (0 until length()).map { plain(get(it)) }
  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> value.toList()
    is Number -> value.toDouble()
    else -> value
  }
}

/*
 * Reads and writes the uploader's settings in one private SharedPreferences store: device id,
 * server URL, relay origin, mobile-data permission, theme and left-out folders. Every getter reads
 * the store on each call, so no values are cached in memory. Most setters commit synchronously,
 * but setLook applies in the background. Left-out folders live as one JSON object string that is
 * rewritten whole on each change. Only deviceId and setDeviceId are synchronized, so two first
 * calls in one process cannot create different ids.
 */
package expo.modules.photostashuploader

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONObject

/**
 * Settings the native service keeps in its own SharedPreferences.
 */
object StoredSettings {
  const val DEFAULT_RELAY = "https://photostash-relay.example"

  private const val PREFS = "photostash"
  private const val DEVICE_ID = "deviceId"
  private const val SERVER_URL = "serverUrl"
  private const val RELAY_ORIGIN = "relayOrigin"
  private const val ALLOW_MOBILE_DATA = "allowMobileData"
  private const val LEFT_OUT = "leftOutFolders"
  /**
   * Accepted theme values, which both look and setLook check against.
   */
  private val LOOKS = setOf("auto", "light", "dark")

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** The stored device id; a new random one is created and stored on first use. */
  @Synchronized
  fun deviceId(context: Context): String {
    val prefs = prefs(context)
    // Only a missing key leads to a new id; any stored string is returned as is.
    prefs.getString(DEVICE_ID, null)?.let { return it }
    val created = UUID.randomUUID().toString()
    // Commit writes before returning, so the id is on disk before anything uses it.
    prefs.edit().putString(DEVICE_ID, created).commit()
    NativeLog.info("created device id $created")
    return created
  }

  @Synchronized
  fun setDeviceId(context: Context, deviceId: String) {
    prefs(context).edit().putString(DEVICE_ID, deviceId).commit()
  }

  fun serverUrl(context: Context): String? = prefs(context).getString(SERVER_URL, null)
  fun setServerUrl(context: Context, url: String) {
    prefs(context).edit().putString(SERVER_URL, url).commit()
  }

  fun relayOrigin(context: Context): String? = prefs(context).getString(RELAY_ORIGIN, null)
  /**
   * A null origin removes the key, so relayOrigin reads null again.
   */
  fun setRelayOrigin(context: Context, origin: String?) {
    prefs(context).edit().putString(RELAY_ORIGIN, origin).commit()
  }

  /** Whether to back up over mobile data (default: Wi-Fi only). */
  fun allowMobileData(context: Context): Boolean =
    prefs(context).getBoolean(ALLOW_MOBILE_DATA, false)
  fun setAllowMobileData(context: Context, allow: Boolean) {
    prefs(context).edit().putBoolean(ALLOW_MOBILE_DATA, allow).commit()
  }

  /** Theme choice: "auto", "light" or "dark"; anything else reads as "auto". */
  fun look(context: Context): String {
    val value = prefs(context).getString("look", null)
    // A null value is not in LOOKS, so missing and unknown values both fall to "auto"; the elvis
    // only satisfies the nullable type.
    return if (value in LOOKS) value ?: "auto" else "auto"
  }
  fun setLook(context: Context, look: String) {
    // Unknown values are ignored and the previous choice is kept.
    if (look !in LOOKS) return
    prefs(context).edit().putString("look", look).apply()
  }

  /** Folders the user left out: path → label. Unreadable stored data reads as none. */
  fun leftOutFolders(context: Context): Map<String, String> {
    val json = prefs(context).getString(LEFT_OUT, null) ?: return emptyMap()
    return try {
      val obj = JSONObject(json)
      // Each JSON key is a folder path and its value the label; any parse failure is caught below
      // and reads as no folders.
      obj.keys().asSequence().associateWith { obj.optString(it) }
    } catch (e: Throwable) {
      emptyMap()
    }
  }
  fun setFolderLeftOut(context: Context, path: String, name: String, leftOut: Boolean) {
    val folders = leftOutFolders(context).toMutableMap()
    // Example: leftOut true for "/DCIM/Camera" with name "Camera" adds or overwrites that entry,
    // and false removes it, doing nothing if it was absent.
    if (leftOut) folders[path] = name else folders.remove(path)
    // The cast makes Kotlin pick the JSONObject constructor that takes a Map.
    prefs(context).edit().putString(LEFT_OUT, JSONObject(folders as Map<*, *>).toString()).commit()
  }
}

/*
 * Builds a display name for the phone from the device_name global setting when it is non-blank. If
 * the setting is null or blank, it falls back to manufacturer and model joined by a space.
 */
package expo.modules.photostashuploader

import android.content.Context
import android.os.Build
import android.provider.Settings

internal fun phoneName(context: Context): String =
  Settings.Global.getString(context.contentResolver, "device_name")?.takeIf { it.isNotBlank() }
    ?: "${Build.MANUFACTURER} ${Build.MODEL}"

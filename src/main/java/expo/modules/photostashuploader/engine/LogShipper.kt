/*
 * Sends new lines of the native log to the paired desktop as a signed POST. It remembers in shared
 * preferences the first word of the last line sent. ship is synchronized, so overlapping calls
 * cannot send the same lines twice.
 */
package expo.modules.photostashuploader.engine

import android.content.Context
import expo.modules.photostashuploader.NativeLog

/**
 * Ships the device's own diagnostic log to the desktop.
 */
internal object LogShipper {
    private const val MAX_BYTES = 900_000
    private const val SHIPPED_THROUGH = "logShippedThrough"

    /**
     * Ships whatever has not been shipped before. Lines are compared by their first word as a
     * string, so "what has not been shipped" is just "lines after the last one we sent".
     *
     * @return bytes shipped (0 when nothing was new or shipping failed) and a failure message, if any
     */
    @Synchronized
    fun ship(context: Context): Pair<Int, String?> {
        val pairing = PairingStore.current(context) ?: return Pair(0, "not paired")
        val base = BackupEngine.confirmedBaseUrl() ?: return Pair(0, "not connected to the desktop")
        val prefs = context.getSharedPreferences("photostash", Context.MODE_PRIVATE)
        val shippedThrough = prefs.getString(SHIPPED_THROUGH, "") ?: ""

        val lines = NativeLog.readRecent(MAX_BYTES).split('\n')
        // This is a plain string comparison on the leading word, so shipping in order depends on
        // those words sorting in log order. A line whose first word equals the marker counts as
        // already sent.
        val fresh = lines.filter { it.isNotEmpty() && it.substringBefore(' ') > shippedThrough }
        if (fresh.isEmpty()) return Pair(0, null)

        val body = (fresh.joinToString("\n") + "\n").toByteArray()
        val result = signedCall(base, pairing.deviceId, pairing.key,
            "POST", "/v2/debug/logs", body, timeoutMs = 20_000).execute()
        // On failure the marker is left alone, so the same lines are offered again on the next
        // call.
        if (!result.ok || !result.trusted) return Pair(0, result.message)

        prefs.edit().putString(SHIPPED_THROUGH, fresh.last().substringBefore(' ')).apply()
        return Pair(body.size, null)
    }
}

/*
 * App version checks between this phone and the desktop. Versions are dotted numbers compared
 * part by part ("1.10" is newer than "1.9"); a missing part counts as 0.
 */
package expo.modules.photostashuploader.engine

import android.content.Context

object Versions {

    /** This app's version name, "0" when the package manager has none. */
    fun ofThisApp(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "0"

    /**
     * "update_phone" when the desktop asks for a newer phone app than this one, "update_pc" when
     * the desktop's own version is an older major version than this app, otherwise null. Unknown
     * versions raise no problem.
     */
    fun problem(thisApp: String, pcApp: String?, minPhone: String?): String? {
        if (minPhone != null && compare(thisApp, minPhone) < 0) return "update_phone"
        if (pcApp != null && major(pcApp) < major(thisApp)) return "update_pc"
        return null
    }

    private fun parts(version: String): List<Int> =
        version.split('.').map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    private fun major(version: String): Int = parts(version).first()

    private fun compare(a: String, b: String): Int {
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}

/*
 * Whether the phone's current connection may carry a backup: Wi-Fi or Ethernet always, mobile
 * data only when the user allowed it in the settings.
 */
package expo.modules.photostashuploader.engine

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import expo.modules.photostashuploader.StoredSettings

object NetworkState {

    private fun capabilities(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return manager.getNetworkCapabilities(manager.activeNetwork ?: return null)
    }

    fun onWifi(context: Context): Boolean {
        val caps = capabilities(context) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    fun mayBackUp(context: Context): Boolean {
        val caps = capabilities(context) ?: return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        return onWifi(context) || StoredSettings.allowMobileData(context)
    }
}

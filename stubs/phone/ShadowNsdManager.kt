/*
 * Stand-in for the phone's network service discovery (NsdManager), as a Robolectric shadow. The
 * local network it "sees" holds the desktops named by the system property `nsd` (host:port, comma
 * separated): discovery reports each, and resolving one asks that desktop's GET /v2/server for its
 * id and name, which a real desktop advertises in its TXT record.
 */
package stubs.phone

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.net.URL
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import kotlin.concurrent.thread

@Implements(NsdManager::class)
class ShadowNsdManager {
  @Implementation
  protected fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
    thread(isDaemon = true) {
      listener.onDiscoveryStarted(serviceType)
      for (address in System.getProperty("nsd", "").split(',').filter { it.isNotBlank() }) {
        listener.onServiceFound(NsdServiceInfo().apply {
          serviceName = address
          this.serviceType = serviceType
        })
      }
    }
  }

  @Implementation
  protected fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
    listener.onDiscoveryStopped("")
  }

  @Implementation
  protected fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
    thread(isDaemon = true) {
      try {
        val server = JSONObject(URL("http://${info.serviceName}/v2/server").readText())
        info.host = InetAddress.getByName(info.serviceName.substringBeforeLast(':'))
        info.port = info.serviceName.substringAfterLast(':').toInt()
        info.setAttribute("id", server.getString("server_id"))
        info.serviceName = server.optString("name", info.serviceName)
        listener.onServiceResolved(info)
      } catch (e: Exception) {
        listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
      }
    }
  }
}

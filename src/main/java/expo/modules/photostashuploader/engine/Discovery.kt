/*
 * Browses the local network over DNS-SD for one service type for a caller-given time, and resolves
 * each found service one at a time. The discovery callbacks push services into a blocking queue,
 * and find drains that queue until its deadline. resolve turns each service into a Desktop with an
 * IPv4 URL and a TXT id. find then drops duplicates and always stops discovery before returning.
 */
package expo.modules.photostashuploader.engine

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import expo.modules.photostashuploader.NativeLog
import java.net.Inet4Address
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Finds desktops on the local network by listening for the PhotoStash mDNS service
 * (`_photostash._tcp`). Read-only: we never advertise.
 */
object Discovery {
  private const val SERVICE_TYPE = "_photostash._tcp"
  /**
   * Resolves run one after another inside find's loop, so a slow resolve can carry find past its
   * deadline by up to this much.
   */
  private const val RESOLVE_TIMEOUT_MS = 3000L

  data class Desktop(val name: String, val serverId: String, val url: String)

  /** Discover for [millis] then stop. Returns the desktops found (deduped by id+url). */
  fun find(context: Context, millis: Long): List<Desktop> {
    /**
     * If no NsdManager is available, find returns an empty list without starting discovery.
     */
    val nsd = context.getSystemService(NsdManager::class.java) ?: return emptyList()
    val queue = LinkedBlockingQueue<NsdServiceInfo>()

    val listener = object : NsdManager.DiscoveryListener {
      override fun onDiscoveryStarted(serviceType: String) {}
      // Callbacks run on another thread, and the thread-safe queue hands their services to the
      // caller's thread, which blocks in poll.
      override fun onServiceFound(service: NsdServiceInfo) { queue.add(service) }
      override fun onServiceLost(service: NsdServiceInfo) {}
      override fun onDiscoveryStopped(serviceType: String) {}
      override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        NativeLog.warn("mDNS: couldn't start looking for desktops (error $errorCode)")
      }
      override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    }

    nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)

    val found = mutableListOf<Desktop>()
    val deadline = System.currentTimeMillis() + millis
    try {
      while (true) {
        // The wait is recomputed on every pass so that polling never runs past the deadline; for
        // example, with millis 5000 and 1200 ms gone, the poll waits at most 3800 ms.
        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0) break
        val service = queue.poll(remaining, TimeUnit.MILLISECONDS) ?: break  // null = timed out
        val desktop = resolve(nsd, service) ?: continue
        // Entries are kept only when both serverId and url are new, so one desktop seen at two
        // URLs yields two entries.
        if (found.none { it.serverId == desktop.serverId && it.url == desktop.url }) found.add(desktop)
      }
    } finally {
      // The finally block stops discovery even if the loop throws, and runCatching keeps a failure
      // in stopping from replacing the result.
      runCatching { nsd.stopServiceDiscovery(listener) }
    }
    NativeLog.info("mDNS: found ${found.size} desktop(s)${found.joinToString("") { " [${it.name} ${it.url}]" }}")
    return found
  }

  /** Resolve a discovered service to a host:port + its serverId. Null if resolution fails/timeouts. */
  private fun resolve(nsd: NsdManager, info: NsdServiceInfo): Desktop? {
    val latch = CountDownLatch(1)
    var resolved: NsdServiceInfo? = null
    @Suppress("DEPRECATION")
    nsd.resolveService(info, object : NsdManager.ResolveListener {
      override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        NativeLog.info("mDNS: couldn't resolve ${serviceInfo.serviceName} (error $errorCode)")
        latch.countDown()
      }
      override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        resolved = serviceInfo
        latch.countDown()
      }
    })
    // The latch's countDown/await pair also makes the callback's write to resolved visible here,
    // and a timeout yields null.
    if (!latch.await(RESOLVE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) return null
    val r = resolved ?: return null
    // Only IPv4 is used, so a service that resolves only to IPv6 addresses is skipped.
    val host = (if (Build.VERSION.SDK_INT >= 34) {
      r.hostAddresses.filterIsInstance<Inet4Address>().firstOrNull()
    } else {
      @Suppress("DEPRECATION") (r.host as? Inet4Address)
    }) ?: return null
    // A service whose TXT record has no id entry is dropped.
    val id = r.attributes["id"]?.toString(Charsets.UTF_8)  // mDNS TXT values are bytes
      ?: return null
    return Desktop(name = r.serviceName, serverId = id, url = "http://${host.hostAddress}:${r.port}")
  }
}

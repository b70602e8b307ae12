/*
 * Runs one background backup pass on a WorkManager thread, driving the shared BackupEngine by
 * polling its workState string. It returns early when backup is off, the network is not allowed or
 * the engine stays idle after a 3-second kick. Otherwise it tries to become a foreground service
 * with a data-sync notification, then polls every 2 s until an exit condition holds. While polling
 * it refreshes the notification every 10 s and ships logs every minute. Every path returns
 * success, so WorkManager never retries a run.
 */
package expo.modules.photostashuploader.engine

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import expo.modules.photostashuploader.NativeLog

/**
 * A background backup run: kick the engine, check its state after a short wait, promote
 * to a foreground service when there is work, then poll until idle, disconnected for too
 * long, stopped, or (without a foreground service) the 9-minute budget is spent. Logs are
 * shipped every minute and on exit.
 */
class BackupWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

  override fun doWork(): Result {
    val context = applicationContext
    // Both are initialised first because the worker may start in a fresh process, before any other
    // code has set them up.
    NativeLog.init(context)
    BackupEngine.init(context)
    val reason = inputData.getString("reason") ?: "?"
    val startedAt = System.currentTimeMillis()

    // Re-arm the media trigger for the next change.
    if (reason == "new media") {
      // Re-armed before any early return so the trigger stays set even when backup is off;
      // APPEND_OR_REPLACE is needed because this worker's own request still holds the name, and
      // KEEP would drop the new one.
      BackupScheduler.armMediaTrigger(context, ExistingWorkPolicy.APPEND_OR_REPLACE)
    }

    if (!BackupEngine.isEnabled()) {
      NativeLog.info("background run ($reason): backup is off")
      return Result.success()
    }

    if (!NetworkState.mayBackUp(context)) {
      NativeLog.info("background run ($reason): not on Wi-Fi and mobile data is off; nothing to do until then")
      return Result.success()
    }

    BackupEngine.kick()
    // Gives the engine time to leave "idle" before its state is read.
    sleep(3000)
    var state = BackupEngine.workState()
    if (state == "idle") {
      NativeLog.info("background run ($reason): nothing to do")
      LogShipper.ship(context)
      return Result.success()
    }

    val promoted = goForeground()
    NativeLog.info("background run ($reason) started: $state${if (promoted) ", foreground" else ", limited to 9 min"}")

    var lastShipAt = System.currentTimeMillis()
    var idleCount = 0 // two consecutive idle/off polls end the run
    var disconnectedSince = 0L
    var lastForegroundUpdate = 0L
    while (!isStopped) {
      sleep(2000)
      state = BackupEngine.workState()
      val now = System.currentTimeMillis()

      // Example: polls idle, uploading, idle, idle give counts 1, 0, 1, 2, ending on the fourth;
      // "off" counts like "idle".
      idleCount = if (state == "idle" || state == "off") idleCount + 1 else 0
      if (idleCount >= 2) break

      // Holds the time of the first "disconnected" poll in an unbroken run of them; any other
      // state resets it to 0.
      disconnectedSince = if (state == "disconnected") {
        if (disconnectedSince == 0L) now else disconnectedSince
      } else 0L
      if (disconnectedSince != 0L && now - disconnectedSince > GIVE_UP_DISCONNECTED_MS) break

      // Without a foreground service a run is limited to 9 minutes.
      if (!promoted && now - startedAt > SHORT_RUN_MS) break

      // lastForegroundUpdate starts at 0, so the first poll refreshes the text at once.
      if (promoted && now - lastForegroundUpdate > 10_000) {
        // Refresh the notification text; not awaited, failures are ignored.
        runCatching { setForegroundAsync(foregroundInfo(BackupEngine.progressText())) }
        lastForegroundUpdate = now
      }
      if (now - lastShipAt > 60_000) {
        LogShipper.ship(context)
        lastShipAt = now
      }
    }

    val seconds = (System.currentTimeMillis() - startedAt) / 1000
    NativeLog.info("background run ($reason) ended after $seconds s: $state${if (isStopped) " (stopped by Android)" else ""}")
    LogShipper.ship(context)
    return Result.success()
  }

  override fun onStopped() {
    // stopReason exists only from API 31; -128 is the constant in the companion below.
    if (Build.VERSION.SDK_INT >= 31 && stopReason == STOP_REASON_FOREGROUND_TIMEOUT) {
      NativeLog.warn("Android stopped the background run: its 6-hour daily limit for background backup is used up; shorter runs carry on until PhotoStash is opened")
    } else {
      val reason = if (Build.VERSION.SDK_INT >= 31) " (reason $stopReason)" else ""
      NativeLog.warn("Android stopped the background run$reason")
    }
  }

  override fun getForegroundInfo(): ForegroundInfo = foregroundInfo("Backing up photos")

  // --- Foreground service promotion ------------------------------------------

  private fun goForeground(): Boolean {
    try {
      // get() blocks until the promotion succeeds or throws, and the cause is logged as the real
      // error.
      setForegroundAsync(foregroundInfo("Backing up photos")).get()
    } catch (e: Exception) {
      NativeLog.info("can't run as a foreground service now (${e.cause ?: e}); running for at most 9 min")
      return false
    }
    // The promotion can be refused without an exception, so check that the service really runs.
    if (!foregroundServiceRunning()) {
      NativeLog.info("Android refused the foreground service (probably its 6-hour daily limit for background backup is used up); running for at most 9 min")
      return false
    }
    return true
  }

  /**
   * Whether one of this app's services runs in the foreground; polled up to 6 times,
   * 500 ms apart.
   */
  private fun foregroundServiceRunning(): Boolean {
    val am = applicationContext.getSystemService(ActivityManager::class.java)!!
    // Checks up to 6 times with a 500 ms sleep after each, so a refusal costs about 3 s.
    repeat(6) {
      @Suppress("DEPRECATION") // still returns the app's own services
      val services = am.getRunningServices(50)
      if (services.any { it.service.packageName == applicationContext.packageName && it.foreground }) {
        return true
      }
      sleep(500)
    }
    return false
  }

  private fun foregroundInfo(text: String): ForegroundInfo {
    val nm = applicationContext.getSystemService(NotificationManager::class.java)!!
    // Creating a channel that already exists does nothing, so this runs on every refresh.
    nm.createNotificationChannel(NotificationChannel(CHANNEL, "Backup", NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(applicationContext, CHANNEL)
      .setContentTitle("PhotoStash")
      .setContentText(text)
      .setSmallIcon(android.R.drawable.stat_sys_upload)
      .setOngoing(true)
      .build()
    // From API 29 the foreground service type is passed along with the notification.
    return if (Build.VERSION.SDK_INT >= 29) {
      ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      ForegroundInfo(NOTIFICATION_ID, notification)
    }
  }

  private fun sleep(ms: Long) {
    // An interrupt ends the sleep early; callers then see isStopped and leave their loop.
    try { Thread.sleep(ms) } catch (e: InterruptedException) { /* stopped */ }
  }

  companion object {
    private const val CHANNEL = "backup"
    private const val NOTIFICATION_ID = 4782

    /** Time budget of a run without a foreground service. */
    private const val SHORT_RUN_MS = 9 * 60_000L
    /** How long a run stays while the engine reports "disconnected". */
    private const val GIVE_UP_DISCONNECTED_MS = 60_000L
    /** Stop reason reported when the foreground service time limit is used up. */
    private const val STOP_REASON_FOREGROUND_TIMEOUT = -128
  }
}

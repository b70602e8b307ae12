/*
 * Stand-in for androidx.work for this project: the worker base classes that WorkManager creates by
 * reflection and runs on a background thread, their parameters and results, and the foreground
 * notification a worker can show while it runs.
 */
package androidx.work

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/** What WorkManager hands a worker besides its context. */
class WorkerParameters internal constructor(internal val inputData: Data)

/** A notification and its id; the service type is accepted and not used here. */
class ForegroundInfo(
  internal val notificationId: Int,
  internal val notification: Notification,
  internal val foregroundServiceType: Int = 0,
)

/**
 * State every worker shares. [isStopped] turns true when its work is cancelled or replaced, just
 * before [onStopped] is called on the cancelling thread.
 */
abstract class ListenableWorker(context: Context, workerParams: WorkerParameters) {
  val applicationContext: Context = context.applicationContext
  val inputData: Data = workerParams.inputData

  @Volatile var isStopped = false
    private set

  /** A JobParameters STOP_REASON_ constant; STOP_REASON_UNDEFINED until stopped. */
  @Volatile var stopReason = JobParameters.STOP_REASON_UNDEFINED
    private set

  open fun onStopped() {}

  internal fun stop(reason: Int) {
    stopReason = reason
    isStopped = true
    onStopped()
  }

  /** The outcome doWork reports; there is one instance of each, so they compare with ==. */
  class Result private constructor(private val name: String) {
    override fun toString() = name

    companion object {
      private val SUCCESS = Result("success")
      private val FAILURE = Result("failure")
      private val RETRY = Result("retry")

      fun success(): Result = SUCCESS
      fun failure(): Result = FAILURE
      fun retry(): Result = RETRY
    }
  }
}

/** A worker whose [doWork] runs synchronously on the work's background thread. */
abstract class Worker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
  @Volatile private var foregroundId: Int? = null

  abstract fun doWork(): Result

  /** Nothing here calls this; workers override it to describe their notification. */
  open fun getForegroundInfo(): ForegroundInfo =
    throw IllegalStateException("${javaClass.name} does not override getForegroundInfo")

  /**
   * Posts (or updates) the notification; no service is started. The notification is removed when
   * doWork returns. The returned future is already complete.
   */
  fun setForegroundAsync(foregroundInfo: ForegroundInfo): Future<Unit> {
    notifications().notify(foregroundInfo.notificationId, foregroundInfo.notification)
    foregroundId = foregroundInfo.notificationId
    return CompletableFuture.completedFuture(Unit)
  }

  internal fun endForeground() {
    foregroundId?.let { notifications().cancel(it) }
  }

  private fun notifications() = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

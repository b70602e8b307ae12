/*
 * Enqueues WorkManager requests for BackupWorker under three unique names, each carrying a
 * "reason" string that the worker logs. The reason "new media" also tells the worker to re-arm the
 * content trigger. ensureScheduled uses KEEP policies, so calling it again leaves pending runs and
 * their timers alone. cancelAll removes all three names plus the retired ones.
 */
package expo.modules.photostashuploader.engine

import android.content.Context
import android.provider.MediaStore
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * The ways a background run gets started: an explicit one-time run, a one-time run
 * triggered by new media (content-URI trigger, re-armed by each run it starts), and a
 * 15-minute periodic run.
 */
object BackupScheduler {

  /**
   * Unique work names; cancelAll cancels these same three.
   */
  private const val PERIODIC = "photostash-periodic-2"
  private const val MEDIA = "photostash-media-2"
  private const val RUN = "photostash-run"

  // Earlier unique work names; cancelled so old schedules don't keep running.
  private val RETIRED = listOf("photostash-media", "photostash-periodic")

  /**
   * BackupWorker reads this "reason" key and compares it to "new media", so the texts must match.
   */
  private fun reason(text: String) = Data.Builder().putString("reason", text).build()

  /**
   * Start a run now: expedited, falling back to a regular run when the expedited
   * quota is used up.
   */
  fun runNow(context: Context, why: String) {
    val request = OneTimeWorkRequestBuilder<BackupWorker>()
      .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
      .setInputData(reason(why))
      .build()
    // KEEP drops this request while a run under this name is still pending or running, so repeated
    // calls add up to one run.
    WorkManager.getInstance(context)
      .enqueueUniqueWork(RUN, ExistingWorkPolicy.KEEP, request)
  }

  /** Safe to call repeatedly: retired work is cancelled, existing work is kept. */
  fun ensureScheduled(context: Context) {
    val wm = WorkManager.getInstance(context)
    // Cancelling a name with no work does nothing, so this runs every time.
    RETIRED.forEach { wm.cancelUniqueWork(it) }

    // Fifteen minutes is WorkManager's shortest periodic interval; the initial delay keeps the
    // first periodic run from starting at once.
    val periodic = PeriodicWorkRequestBuilder<BackupWorker>(15, TimeUnit.MINUTES)
      .setInitialDelay(15, TimeUnit.MINUTES)
      .setInputData(reason("periodic"))
      .build()
    wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, periodic)

    armMediaTrigger(context, ExistingWorkPolicy.KEEP)
  }

  /**
   * Arm (or re-arm) the one-time run that fires when images or videos are added or changed.
   */
  fun armMediaTrigger(context: Context, policy: ExistingWorkPolicy) {
    // Images and videos are watched including descendant URIs; the run waits until 10 s pass with
    // no further change, but no longer than 2 minutes after the first change.
    val constraints = Constraints.Builder()
      .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
      .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
      .setTriggerContentUpdateDelay(10, TimeUnit.SECONDS)
      .setTriggerContentMaxDelay(2, TimeUnit.MINUTES)
      .build()
    val request = OneTimeWorkRequestBuilder<BackupWorker>()
      .setConstraints(constraints)
      .setInputData(reason("new media"))
      .build()
    // A content-trigger request fires only once, so it must be enqueued again after each run; see
    // BackupWorker's use of APPEND_OR_REPLACE.
    WorkManager.getInstance(context).enqueueUniqueWork(MEDIA, policy, request)
  }

  /** Cancels every background schedule, including retired ones. */
  fun cancelAll(context: Context) {
    val wm = WorkManager.getInstance(context)
    (listOf(RUN, MEDIA, PERIODIC) + RETIRED).forEach { wm.cancelUniqueWork(it) }
  }
}

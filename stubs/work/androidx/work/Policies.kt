/*
 * Stand-in for androidx.work for this project: what enqueueing under a unique name does when work
 * under that name is still pending or running, and the expedited fallback a request names.
 */
package androidx.work

enum class ExistingWorkPolicy {
  /** Drop the new request. */
  KEEP,
  /** Cancel the old work (its worker is stopped) and run the new request. */
  REPLACE,
  /** Run the new request after the old work has finished. */
  APPEND,
  /** Here the same as [APPEND]: the new request runs after the old work, whatever its outcome. */
  APPEND_OR_REPLACE,
}

enum class ExistingPeriodicWorkPolicy {
  /** Drop the new request. */
  KEEP,
}

/** Accepted by setExpedited; expedited requests run like any other here. */
enum class OutOfQuotaPolicy {
  RUN_AS_NON_EXPEDITED_WORK_REQUEST,
}

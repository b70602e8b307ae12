/*
 * Stand-in for androidx.work for this project: one-time and periodic requests naming the worker
 * class to create, its input, constraints and initial delay, made with the reified builder
 * functions below.
 */
package androidx.work

import java.util.concurrent.TimeUnit

abstract class WorkRequest internal constructor(
  internal val workerClass: Class<out Worker>,
  internal val inputData: Data,
  internal val constraints: Constraints,
  internal val initialDelayMillis: Long,
) {

  /** Settings shared by both kinds of request; [B] is the concrete builder so calls chain. */
  abstract class Builder<B : Builder<B, R>, R : WorkRequest> internal constructor(
    internal val workerClass: Class<out Worker>,
  ) {
    internal var inputData = Data.Builder().build()
    internal var constraints = Constraints.Builder().build()
    internal var initialDelayMillis = 0L

    fun setInputData(inputData: Data): B {
      this.inputData = inputData
      return self()
    }

    fun setConstraints(constraints: Constraints): B {
      this.constraints = constraints
      return self()
    }

    fun setInitialDelay(duration: Long, timeUnit: TimeUnit): B {
      initialDelayMillis = timeUnit.toMillis(duration)
      return self()
    }

    abstract fun build(): R

    @Suppress("UNCHECKED_CAST")
    private fun self(): B = this as B
  }
}

/** Runs its worker once. */
class OneTimeWorkRequest private constructor(builder: Builder) :
  WorkRequest(builder.workerClass, builder.inputData, builder.constraints, builder.initialDelayMillis) {

  class Builder @PublishedApi internal constructor(workerClass: Class<out Worker>) :
    WorkRequest.Builder<Builder, OneTimeWorkRequest>(workerClass) {

    /** Accepted and ignored: every request starts as soon as its delay and constraints allow. */
    fun setExpedited(policy: OutOfQuotaPolicy): Builder = this

    override fun build(): OneTimeWorkRequest = OneTimeWorkRequest(this)
  }
}

/** Runs its worker every [intervalMillis], measured from the start of one run to the next. */
class PeriodicWorkRequest private constructor(builder: Builder) :
  WorkRequest(builder.workerClass, builder.inputData, builder.constraints, builder.initialDelayMillis) {

  internal val intervalMillis = builder.intervalMillis

  class Builder @PublishedApi internal constructor(workerClass: Class<out Worker>, internal val intervalMillis: Long) :
    WorkRequest.Builder<Builder, PeriodicWorkRequest>(workerClass) {

    override fun build(): PeriodicWorkRequest = PeriodicWorkRequest(this)
  }
}

inline fun <reified W : Worker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
  OneTimeWorkRequest.Builder(W::class.java)

inline fun <reified W : Worker> PeriodicWorkRequestBuilder(repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit): PeriodicWorkRequest.Builder =
  PeriodicWorkRequest.Builder(W::class.java, repeatIntervalTimeUnit.toMillis(repeatInterval))

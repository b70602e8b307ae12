/*
 * Stand-in for androidx.work for this project: keeps the latest work under each unique name in
 * memory and runs each work on its own daemon thread. That thread waits for the work it was
 * appended to, then the initial delay, then (for content-URI triggers) a change notified through
 * the context's ContentResolver, and then creates the worker by reflection and calls doWork; a
 * periodic work goes on repeating until cancelled. Nothing survives the process.
 */
package androidx.work

import android.app.job.JobParameters
import android.content.Context
import android.database.ContentObserver
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * What an enqueue call returns. [result] completes with the Result of the work's first doWork (a
 * one-time work has only one), fails with what doWork or the worker's constructor threw, and is
 * cancelled when the request was dropped by KEEP or its work was cancelled or replaced.
 */
class Operation internal constructor(val result: Future<ListenableWorker.Result>)

class WorkManager private constructor(private val context: Context) {
  private val works = HashMap<String, Work>()

  fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest): Operation =
    enqueue(uniqueWorkName, existingWorkPolicy, request)

  fun enqueueUniquePeriodicWork(uniqueWorkName: String, existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest): Operation {
    val policy = when (existingPeriodicWorkPolicy) {
      ExistingPeriodicWorkPolicy.KEEP -> ExistingWorkPolicy.KEEP
    }
    return enqueue(uniqueWorkName, policy, request)
  }

  /** Drops pending work under the name and stops a running worker; unknown names are ignored. */
  fun cancelUniqueWork(uniqueWorkName: String) {
    synchronized(works) { works.remove(uniqueWorkName) }?.cancel()
  }

  private fun enqueue(name: String, policy: ExistingWorkPolicy, request: WorkRequest): Operation = synchronized(works) {
    val current = works[name]?.takeUnless { it.finished }
    val after = when (policy) {
      ExistingWorkPolicy.KEEP -> if (current != null) {
        return Operation(CompletableFuture<ListenableWorker.Result>().apply { cancel(false) })
      } else null
      ExistingWorkPolicy.REPLACE -> {
        current?.cancel()
        null
      }
      ExistingWorkPolicy.APPEND, ExistingWorkPolicy.APPEND_OR_REPLACE -> current
    }
    val work = Work(request, after)
    works[name] = work
    work.start()
    Operation(work.result)
  }

  /** One enqueued request; [after] is the work it was appended to, cancelled along with it. */
  private inner class Work(private val request: WorkRequest, @Volatile private var after: Work?) {
    val result = CompletableFuture<ListenableWorker.Result>()
    private val done = CountDownLatch(1)
    private val thread = thread(start = false, isDaemon = true, name = "work ${request.workerClass.simpleName}") { run() }
    @Volatile private var cancelled = false
    @Volatile private var worker: Worker? = null

    val finished get() = done.count == 0L

    fun start() = thread.start()

    fun cancel() {
      if (cancelled) return
      cancelled = true
      result.cancel(false)
      worker?.stop(JobParameters.STOP_REASON_CANCELLED_BY_APP)
      thread.interrupt()
      after?.cancel()
    }

    private fun run() {
      try {
        after?.done?.await()
        after = null
        Thread.sleep(request.initialDelayMillis)
        while (!cancelled) {
          if (request.constraints.contentUriTriggers.isNotEmpty()) awaitContentChange(request.constraints)
          val startedAt = System.currentTimeMillis()
          val outcome = runCatching { runWorker() }
          val interval = (request as? PeriodicWorkRequest)?.intervalMillis
          // A one-time work counts as finished before its result completes, so a caller that waited
          // for the result can enqueue under the same name right away.
          if (interval == null) done.countDown()
          outcome.onSuccess { if (it != null) result.complete(it) }.onFailure { result.completeExceptionally(it) }
          if (interval == null) break
          Thread.sleep(maxOf(0L, startedAt + interval - System.currentTimeMillis()))
        }
      } catch (e: InterruptedException) {
        // Cancelled while waiting.
      } finally {
        done.countDown()
      }
    }

    /** Creates the worker and runs doWork; null when the work was cancelled before it started. */
    private fun runWorker(): ListenableWorker.Result? {
      val created = request.workerClass
        .getConstructor(Context::class.java, WorkerParameters::class.java)
        .newInstance(context, WorkerParameters(request.inputData))
      worker = created
      try {
        // A cancel that came before worker was set has not stopped it, so don't start it.
        return if (cancelled) null else created.doWork()
      } finally {
        worker = null
        created.endForeground()
      }
    }
  }

  /**
   * Blocks until a change is notified on one of the trigger URIs and then no further change comes
   * for the update delay, or the max delay after the first change has passed.
   */
  private fun awaitContentChange(constraints: Constraints) {
    val changes = LinkedBlockingQueue<Unit>()
    val observer = object : ContentObserver(null) {
      override fun onChange(selfChange: Boolean) {
        changes.put(Unit)
      }
    }
    constraints.contentUriTriggers.forEach {
      context.contentResolver.registerContentObserver(it.uri, it.descendants, observer)
    }
    try {
      changes.take()
      val deadline = if (constraints.maxDelayMillis > 0) System.currentTimeMillis() + constraints.maxDelayMillis else Long.MAX_VALUE
      while (true) {
        val wait = minOf(constraints.updateDelayMillis, deadline - System.currentTimeMillis())
        if (wait <= 0 || changes.poll(wait, TimeUnit.MILLISECONDS) == null) break
      }
    } finally {
      context.contentResolver.unregisterContentObserver(observer)
    }
  }

  companion object {
    private var instance: WorkManager? = null

    /** One manager per application; a new application (as in each Robolectric test) gets a new one. */
    fun getInstance(context: Context): WorkManager = synchronized(this) {
      val app = context.applicationContext
      instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
    }
  }
}

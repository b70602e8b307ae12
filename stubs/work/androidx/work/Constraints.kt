/*
 * Stand-in for androidx.work for this project: the content-URI triggers a request waits for, with
 * the quiet time (update delay) and the cap after the first change (max delay) of that wait.
 */
package androidx.work

import android.net.Uri
import java.util.concurrent.TimeUnit

/** When a request may run; without content URI triggers it runs as soon as its delay has passed. */
class Constraints private constructor(
  internal val contentUriTriggers: List<ContentUriTrigger>,
  internal val updateDelayMillis: Long,
  internal val maxDelayMillis: Long,
) {

  internal class ContentUriTrigger(val uri: Uri, val descendants: Boolean)

  class Builder {
    private val triggers = ArrayList<ContentUriTrigger>()
    private var updateDelayMillis = 0L
    private var maxDelayMillis = 0L

    fun addContentUriTrigger(uri: Uri, triggerForDescendants: Boolean): Builder {
      triggers.add(ContentUriTrigger(uri, triggerForDescendants))
      return this
    }

    /** The run waits until no change has been notified for this long. */
    fun setTriggerContentUpdateDelay(duration: Long, timeUnit: TimeUnit): Builder {
      updateDelayMillis = timeUnit.toMillis(duration)
      return this
    }

    /** The run waits at most this long after the first change; 0 means no cap. */
    fun setTriggerContentMaxDelay(duration: Long, timeUnit: TimeUnit): Builder {
      maxDelayMillis = timeUnit.toMillis(duration)
      return this
    }

    fun build(): Constraints = Constraints(ArrayList(triggers), updateDelayMillis, maxDelayMillis)
  }
}

/*
 * Stand-in for androidx.work for this project: the string key/value input handed to a worker.
 */
package androidx.work

/** Immutable string values by key, built with [Builder]. */
class Data private constructor(private val values: Map<String, String>) {

  fun getString(key: String): String? = values[key]

  class Builder {
    private val values = HashMap<String, String>()

    fun putString(key: String, value: String): Builder {
      values[key] = value
      return this
    }

    fun build(): Data = Data(HashMap(values))
  }
}

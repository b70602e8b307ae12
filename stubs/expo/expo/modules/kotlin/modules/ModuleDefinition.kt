/*
 * Stand-in for Expo modules core's module definition DSL. It keeps each Function and AsyncFunction
 * by name with its argument types, so the host can call one with a JavaScript-style argument list
 * (numbers as Double, arrays as lists) and get back the value or the rejection. Sync functions run
 * on the caller's thread, async ones on one background queue; a trailing Promise parameter is
 * supplied by the host and settles the call.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.PromiseFuture
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.events.OnActivityResultPayload
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FunctionDefinition(val types: List<KType>, val async: Boolean, val body: (Array<Any?>) -> Any?)

class ViewDefinition(val create: (Context, AppContext) -> android.view.View, val props: Map<String, Pair<KType, (android.view.View, Any?) -> Unit>>)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val events: List<String>,
  val onCreate: (() -> Unit)?,
  val onStartObserving: (() -> Unit)?,
  val onStopObserving: (() -> Unit)?,
  val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
  val view: ViewDefinition?,
) {
  /** Calls [function] with JavaScript-style [args]; the future holds the value or a PromiseRejection. */
  fun call(function: String, args: List<Any?>): CompletableFuture<Any?> {
    val definition = functions[function] ?: throw IllegalArgumentException("no function named $function")
    val promise = PromiseFuture()
    val takesPromise = definition.types.lastOrNull()?.classifier == Promise::class
    val run = Runnable {
      try {
        val expected = definition.types.size - if (takesPromise) 1 else 0
        // Like JavaScript, trailing nullable arguments may be left out.
        require(args.size <= expected && (args.size until expected).all { definition.types[it].isMarkedNullable }) {
          "$function takes $expected arguments, got ${args.size}"
        }
        val values = Array(definition.types.size) { i -> if (i < expected) convert(args.getOrNull(i), definition.types[i]) else promise }
        val result = definition.body(values)
        if (!takesPromise) promise.resolve(result)
      } catch (e: CodedException) {
        promise.reject(e.code, e.message, e)
      } catch (e: Exception) {
        promise.reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
      }
    }
    if (definition.async) asyncQueue.execute(run) else run.run()
    return promise.future
  }

  /** Sets [prop] on a view made by this module's View definition. */
  fun setProp(view: android.view.View, prop: String, value: Any?) {
    val (type, setter) = this.view?.props?.get(prop) ?: throw IllegalArgumentException("no prop named $prop")
    setter(view, convert(value, type))
  }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      require(type.isMarkedNullable) { "a value of type $type can't be null" }
      return null
    }
    // Only Int, Long and Double are converted here, and any other value passes through unchecked,
    // unlike Expo, which converts each argument to its declared type and rejects a mismatch.
    return when (type.classifier) {
      Int::class -> (value as Number).toInt()
      Long::class -> (value as Number).toLong()
      Double::class -> (value as Number).toDouble()
      else -> value
    }
  }

  companion object {
    private val asyncQueue = Executors.newSingleThreadExecutor()
  }
}

class ViewDefinitionBuilder<T : android.view.View>(val create: (Context, AppContext) -> T) {
  val props = LinkedHashMap<String, Pair<KType, (android.view.View, Any?) -> Unit>>()

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, crossinline body: (T, P) -> Unit) {
    props[name] = typeOf<P>() to { view, value -> body(view as T, value as P) }
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
  val functions = LinkedHashMap<String, FunctionDefinition>()
  val events = ArrayList<String>()
  var onCreate: (() -> Unit)? = null
  var onStartObserving: (() -> Unit)? = null
  var onStopObserving: (() -> Unit)? = null
  var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
  var view: ViewDefinition? = null

  fun Name(name: String) { this.name = name }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun Events(vararg names: String) { events += names }
  fun OnStartObserving(body: () -> Unit) { onStartObserving = body }
  fun OnStopObserving(body: () -> Unit) { onStopObserving = body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult = body }

  fun add(name: String, async: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(types, async, body)
  }

  /**
   * Only a body with no parameters is taken, so every function made here has an empty type list,
   * unlike Expo, whose Function and AsyncFunction also take bodies with typed parameters filled
   * from the JavaScript arguments.
   */
  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    add(name, false, listOf()) { body() }
  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
    add(name, true, listOf()) { body() }

  fun <T : android.view.View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    val constructor = viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
    val builder = ViewDefinitionBuilder<T> { context, appContext -> constructor.newInstance(context, appContext) }
    builder.body()
    view = ViewDefinition(builder.create, builder.props)
  }

  fun build() = ModuleDefinitionData(name, functions, events, onCreate, onStartObserving, onStopObserving, onActivityResult, view)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(body).build()

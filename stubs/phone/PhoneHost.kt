/*
 * The host's part, as React Native/Expo and the phone play it: under Robolectric it sets up the
 * MediaStore stand-in over a folder of pictures, starts MainApplication and MainActivity from the
 * manifest (which makes the Expo module through autolinking, runs its definition and OnCreate),
 * listens to the module's events as JavaScript does, calls functions by name, and answers the
 * system dialogs (permission and delete requests) as the user would.
 */
package stubs.phone

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import com.ixdelix.photostash.MainActivity
import expo.modules.ExpoReactHost
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

class PhoneHost(pictures: File?, private val onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
  val media: FolderMediaProvider
  val controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()
  val appContext get() = ((activity.application as com.facebook.react.ReactApplication).reactHost as ExpoReactHost).appContext
  val module: ModuleDefinitionData
  private var answeredPermissions: Any? = null
  private var answeredDelete: Any? = null

  init {
    if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(StandInKeyStore())
    FolderMediaProvider.folder = pictures
    // The phone has 16 GB free, and is on Wi-Fi with internet.
    ShadowStatFs.registerStats("/", 8_000_000, 4_000_000, 4_000_000)
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
      shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
    media = Robolectric.setupContentProvider(FolderMediaProvider::class.java, "media")
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    module = appContext.module("PhotostashUploader")
    appContext.eventListener = onEvent
    module.onStartObserving?.invoke()
  }

  /** Calls a module function with JavaScript-style arguments; the value, or the rejection thrown. */
  fun call(name: String, vararg args: Any?): Any? = await(module.call(name, args.toList()))

  /** Runs the main thread until [future] settles, [timeoutMs] passes or a dialog waits for the user. */
  fun <T> await(future: Future<T>, timeoutMs: Long = 120_000): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!future.isDone && System.currentTimeMillis() < deadline && !dialogOpen) pump(10)
    try {
      return future.get(0, java.util.concurrent.TimeUnit.MILLISECONDS)
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  /** Lets the main thread run what other threads posted to it, for [millis]. */
  fun pump(millis: Long) {
    val until = System.currentTimeMillis() + millis
    do {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    } while (System.currentTimeMillis() < until)
  }

  val dialogOpen: Boolean
    get() = shadowOf(activity).lastRequestedPermission.let { it != null && it !== answeredPermissions } ||
      shadowOf(activity).lastIntentSenderRequest.let { it != null && it !== answeredDelete }

  /** The user answers the latest permission dialog; false when none is open. */
  fun answerPermissions(grant: Boolean): Boolean {
    val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredPermissions } ?: return false
    answeredPermissions = request
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*request.requestedPermissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Delivered as Android delivers the dialog's answer, so the activity takes the next request too.
    val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
    return true
  }

  /** The user answers the latest delete dialog that the app opened; false when none is open. */
  fun answerDelete(approve: Boolean): Boolean {
    val request = shadowOf(activity).lastIntentSenderRequest?.takeIf { it !== answeredDelete } ?: return false
    answeredDelete = request
    if (approve) media.approveDelete()
    shadowOf(activity).callOnActivityResult(request.requestCode, if (approve) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    return true
  }

  /** Makes the module's view, as a JavaScript render would, and sets the given props on it. */
  fun view(props: Map<String, Any?>): View {
    val view = module.view!!.create(activity, appContext)
    props.forEach { (name, value) -> module.setProp(view, name, value) }
    return view
  }
}

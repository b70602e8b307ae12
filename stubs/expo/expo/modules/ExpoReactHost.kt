/*
 * Stand-ins for Expo's React host factory, module package, delegate wrapper and application
 * life-cycle dispatcher. The host makes the Expo modules the first time an activity comes up, as
 * Expo's autolinking does, and passes activity results and permission answers to them.
 */
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext

class ExpoModulesPackage(val moduleClassNames: List<String>) : ReactPackage

class ExpoReactHost(context: Context, private val packageList: List<ReactPackage>) : ReactHost {
  val appContext = AppContext(context)
  private var started = false

  override fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
    if (started) return
    check(ReactNativeApplicationEntryPoint.loaded) { "React Native isn't loaded" }
    started = true
    appContext.createModules(packageList.filterIsInstance<ExpoModulesPackage>().flatMap { it.moduleClassNames })
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
    appContext.onRequestPermissionsResult(requestCode, permissions, grantResults)

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    appContext.onActivityResult(activity, requestCode, resultCode, data)
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packageList)
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onBackPressed() = delegate.onBackPressed()
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
}

/** Expo passes the application's life cycle to the modules' listeners; this project registers none. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

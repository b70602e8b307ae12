/*
 * Stand-in for Expo modules core's AppContext: the React context, the current activity, the
 * permissions registry, and the registry of the modules autolinking created. Modules are made from
 * their class names the way Expo's autolinking does: constructed, handed this context, their
 * definition run, then OnCreate. Events the modules send go to the host's eventListener.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null
  var eventListener: (String, Map<String, Any?>) -> Unit = { _, _ -> }
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val pendingPermissions = HashMap<Int, PermissionsResponseListener>()

  val permissions: Permissions? = object : Permissions {
    override fun askForPermissions(listener: PermissionsResponseListener, vararg permissions: String) {
      val activity = currentActivity ?: return listener.onResult(
        permissions.associateWith { PermissionsResponse(granted(it)) })
      val requestCode = 0x5000 + pendingPermissions.size
      pendingPermissions[requestCode] = listener
      activity.requestPermissions(arrayOf(*permissions), requestCode)
    }
  }

  private fun granted(permission: String) =
    reactContext?.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  fun createModules(classNames: List<String>) {
    for (name in classNames) {
      val module = Class.forName(name).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      modules[definition.name] = module to definition
      definition.onCreate?.invoke()
    }
  }

  fun module(name: String): ModuleDefinitionData =
    modules[name]?.second ?: throw IllegalArgumentException("no module named $name")

  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
    val listener = pendingPermissions.remove(requestCode) ?: return
    listener.onResult(permissions.indices.associate { permissions[it] to PermissionsResponse(results[it] == PackageManager.PERMISSION_GRANTED) })
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: android.content.Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    modules.values.forEach { (_, definition) -> definition.onActivityResult?.invoke(activity, payload) }
  }
}

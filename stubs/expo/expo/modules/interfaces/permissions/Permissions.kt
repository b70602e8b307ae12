/*
 * Stand-in for Expo's permissions interfaces: asking for Android permissions and hearing back
 * whether each was granted.
 */
package expo.modules.interfaces.permissions

data class PermissionsResponse(val granted: Boolean)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun askForPermissions(listener: PermissionsResponseListener, vararg permissions: String)
}

/*
 * Stand-ins for React Native's ReactHost, ReactPackage and ReactApplication: the host runs the
 * JavaScript side and its native modules for the application's activities.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent

interface ReactPackage

interface ReactHost {
  fun onHostResume(activity: Activity)
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

interface ReactApplication {
  val reactHost: ReactHost
}

/*
 * Stand-in for the package list that autolinking generates from the project's native modules:
 * here the one Expo module of this project.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

class PackageList(private val application: Application) {
  val packages: List<ReactPackage>
    get() = listOf(ExpoModulesPackage(listOf("expo.modules.photostashuploader.PhotostashUploaderModule")))
}

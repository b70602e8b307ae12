/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: the New Architecture flags and the
 * release level the application sets.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  val fabricEnabled: Boolean get() = releaseLevel == ReleaseLevel.STABLE || releaseLevel == ReleaseLevel.CANARY
}

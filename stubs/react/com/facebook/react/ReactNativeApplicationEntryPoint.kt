/*
 * Stand-in for React Native's application entry point, which loads React Native's native code
 * once per process before a host starts.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}

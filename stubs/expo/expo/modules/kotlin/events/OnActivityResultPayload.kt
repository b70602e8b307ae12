/*
 * Stand-in for Expo modules core's activity result payload, handed to OnActivityResult.
 */
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

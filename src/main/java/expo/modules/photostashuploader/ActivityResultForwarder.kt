/*
 * Forwards an activity result to LibraryEngine.onActivityResult, passing only the request and
 * result codes. The sending activity and any other payload fields are dropped.
 */
package expo.modules.photostashuploader

import android.app.Activity
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.photostashuploader.engine.LibraryEngine

internal class ActivityResultForwarder : Function2<Activity, OnActivityResultPayload, Unit> {
  override fun invoke(sender: Activity, payload: OnActivityResultPayload) {
    LibraryEngine.onActivityResult(payload.requestCode, payload.resultCode)
  }
}

/*
 * When the media library changes, hands a scan request to the engine's executor instead of
 * scanning on the observer's callback thread.
 */
package expo.modules.photostashuploader.engine

import android.database.ContentObserver

/**
 * Schedules a library scan on the engine's executor whenever the media library changes.
 */
class LibraryChangeObserver : ContentObserver(null) {

  override fun onChange(selfChange: Boolean) {
    BackupEngine.engine.execute { BackupEngine.scheduleScan() }
  }
}
